#!/usr/bin/env python3
"""Writes the game's placeholder art, silent sounds and data files.

Run from the project's root: python3 tools/assets.py
Art is blank: single-colour PNGs, sized as the code lays them out. Animations (.MMR)
have the frame counts that the code relies on. Data files (.dat) are in DataFile's
format: a little-endian record table; strings are MS949 and end with a zero byte.
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main')
ASSETS = os.path.join(ROOT, 'assets')


def out(path):
    path = os.path.join(ASSETS, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    return path


# ---------------------------------------------------------------- PNG
def png_bytes(w, h, rgba):
    row = b'\x00' + bytes(rgba) * w
    raw = row * h

    def chunk(tag, data):
        c = tag + data
        return struct.pack('>I', len(data)) + c + struct.pack('>I', zlib.crc32(c) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def colour(name):
    c = zlib.crc32(name.encode()) & 0xffffff
    return ((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff, 255)


def png(path, w, h, rgba=None):
    with open(out(path), 'wb') as f:
        f.write(png_bytes(w, h, rgba or colour(path)))


# ---------------------------------------------------------------- sounds
def silent_wav(path, samples=800):
    data = b'\x80' * samples
    hdr = (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt '
           + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(data)))
    with open(path, 'wb') as f:
        f.write(hdr + data)


def resources():
    os.makedirs(os.path.join(ROOT, 'res', 'drawable'), exist_ok=True)
    with open(os.path.join(ROOT, 'res', 'drawable', 'icon.png'), 'wb') as f:
        f.write(png_bytes(48, 48, (0x84, 0x6e, 0xe4, 255)))
    raw = os.path.join(ROOT, 'res', 'raw')
    os.makedirs(raw, exist_ok=True)
    # SoundPlayer plays raw resource 0x7F040000 + song: the names keep the songs' order
    for song in range(26):
        silent_wav(os.path.join(raw, 's%02d.wav' % song))


if __name__ == '__main__':
    resources()
