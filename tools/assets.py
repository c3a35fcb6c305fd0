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


# ---------------------------------------------------------------- animations (.MMR)
def mmr(name, anims, ms=100, size=(20, 20), at=None):
    """One layer per animation, each with its frame count; every frame draws bitmap 0.

    anims: frame counts; at: where bitmap 0 stands from the origin (centred by default).
    """
    w, h = size
    x, y = at if at else (-w // 2, -h // 2)
    data = bytes([len(anims)])
    for frames in anims:
        data += bytes([frames]) + struct.pack('<h', ms)
        for _ in range(frames):
            data += bytes([1, 1]) + struct.pack('<I', (((x // 2) & 0xffff) << 16) | ((y // 2) & 0xffff))
    with open(out('mmr/%s.MMR' % name), 'wb') as f:
        f.write(data)
    png('mmr/%s/0.png' % name, w, h)


# ---------------------------------------------------------------- data (.dat)
def b(v):
    return struct.pack('<b', v)


def h(v):
    return struct.pack('<h', v) if v < 32768 else struct.pack('<H', v)


def i(v):
    return struct.pack('<i', v)


def s(text):
    return text.encode('cp949') + b'\x00'


def dat(name, records):
    """records: a list of byte strings, one per record."""
    records = [b''.join(r) if isinstance(r, (list, tuple)) else r for r in records]
    pos = (len(records) + 2) * 2
    table = struct.pack('<H', len(records))
    for r in records:
        table += struct.pack('<H', pos)
        pos += len(r)
    table += struct.pack('<H', pos)
    assert pos < 65536, name
    with open(out('dat/%s.dat' % name), 'wb') as f:
        f.write(table + b''.join(records))


def resources():
    os.makedirs(os.path.join(ROOT, 'res', 'drawable'), exist_ok=True)
    with open(os.path.join(ROOT, 'res', 'drawable', 'icon.png'), 'wb') as f:
        f.write(png_bytes(48, 48, (0x84, 0x6e, 0xe4, 255)))
    raw = os.path.join(ROOT, 'res', 'raw')
    os.makedirs(raw, exist_ok=True)
    # SoundPlayer plays raw resource 0x7F040000 + song: the names keep the songs' order
    for song in range(26):
        silent_wav(os.path.join(raw, 's%02d.wav' % song))


# ---------------------------------------------------------------- art
def widgets():
    """Panels, buttons and numbers that every screen uses."""
    for style, rgba in ((0, (40, 48, 80, 230)), (1, (60, 40, 20, 255)), (2, (30, 60, 50, 235))):
        for t in range(8):
            png('box/%d/%d.png' % (style, t), 16, 16, rgba)
    # NumberSprite: ten digits side by side; digit width = image width / 10
    for n, (w, hgt) in enumerate(((12, 16), (20, 24), (28, 34), (12, 16), (14, 18), (14, 18), (22, 28), (28, 34))):
        png('num/%d.png' % n, w * 10, hgt)
    for n in range(2):
        png('num/n%d.png' % n, 120, 16)
    for name in ('1', '1a', '2', '2a'):            # arrows: scroll text, help pages, stone choice
        png('img/%s.png' % name, 60, 60)
    for name in ('3', '3a', '4', '4a', '5', '5a'):  # dialog buttons: yes, no, ok
        png('img/%s.png' % name, 100, 48)
    png('img/x0.png', 64, 64)                       # the X in the top right corner
    png('img/x1.png', 64, 64)
    for n in range(3):
        png('img/load%d.png' % n, 100, 30)
    png('img/menu/s0.png', 24, 24)                  # the marker beside a chosen entry
    mmr('csr/0', [4], 120, (12, 12), (-44, -34))    # cursor: a mark at a cell's top left
    mmr('eff/click', [4], 60, (20, 20))
    png('img/ui/ui0.png', 90, 70)                   # slot frame
    png('img/ui/lock.png', 88, 68)
    for n in range(2):
        png('img/ac/a%d.png' % n, 374, 72)          # achievement rows: locked, unlocked
    png('img/ac/a2.png', 460, 150)                  # achievement description panel


def launch():
    """Splash and title."""
    png('img/logo.png', 300, 88)
    png('img/45wap.png', 200, 100)
    png('img/allgr.png', 500, 300)
    png('title/0.png', 816, 480, (20, 30, 70, 255))
    png('img/menu/0.png', 176, 176)                 # start button, bottom right
    png('img/menu/1.png', 282, 85)                  # options, help, more games: bottom left
    png('img/menu/2.png', 70, 70)
    mmr('eff/title', [5], 150, (200, 40))           # held on its last frame (4)


# ---------------------------------------------------------------- data
def rules():
    # Unit.defaultAttackTicks, Unit.defaultCastTicks, Battle.costBase, Battle.cooldownTicks,
    # Battle.costStep, Battle.bonusScale
    dat('rule', [i(700), i(1000), i(4000), i(6000), i(300), i(5)])
    dat('text', [s('스톤을 구입하시겠습니까?\n구입할 스톤을 고른 뒤 확인을 누르세요.')])


# skill lab tabs: (lab icon, skill id, max level, prerequisite mode, prerequisites, stone costs)
TABS = [
    [(0, 0, 5, 0, (), (0, 300, 600, 1000, 1500)),     # soldier
     (1, 1, 5, 0, (0,), (400, 700, 1000, 1400, 1800)),
     (60, 60, 5, 0, (), (500, 1000, 1500, 2000, 2500)),  # wall: base health
     (61, 61, 5, 0, (), (500, 1000, 1500, 2000, 2500)),  # gathering: cells come faster
     (2, 2, 5, 1, (0, 1), (800, 1200, 1600, 2000, 2400)),
     (3, 3, 5, 0, (4,), (1000, 1500, 2000, 2500, 3000)),
     (62, 62, 5, 0, (), (1000, 2000, 3000, 4000, 5000))],  # command: one more slot a level
    [(20, 20, 5, 0, (), (300, 600, 900, 1200, 1500)),
     (11, 11, 5, 0, (), (0, 300, 600, 900, 1200)),   # fire tower
     (4, 4, 5, 0, (1,), (600, 900, 1200, 1500, 1800))],
    [(21, 21, 5, 0, (), (300, 600, 900, 1200, 1500)),
     (12, 12, 5, 0, (), (0, 300, 600, 900, 1200)),   # ice tower
     (5, 5, 5, 0, (1,), (600, 900, 1200, 1500, 1800))],
    [(22, 22, 5, 0, (), (300, 600, 900, 1200, 1500)),
     (13, 13, 5, 0, (), (0, 300, 600, 900, 1200)),   # earth tower
     (6, 6, 5, 0, (1,), (600, 900, 1200, 1500, 1800))],
]


def skill_tabs():
    for t, tab in enumerate(TABS):
        recs = []
        for n, (icon, sid, top, mode, reqs, costs) in enumerate(tab):
            reqs = list(reqs) + [-1] * (3 - len(reqs))
            recs.append([b(icon), i(sid), i(12 + n % 4 * 105), i(10 + n // 4 * 115)]
                        + [i(c) for c in costs] + [b(top), b(mode)] + [b(r) for r in reqs])
        dat('skill%d' % t, recs)


# achievements: (icon, name, stones, what was done, how to get it)
ACHIEVEMENTS = [
    (0, '첫 출전', 100, '첫 전투에 나섰습니다.', '첫 전투에 나서십시오.'),
    (1, '별 셋', 100, '별을 3개 모았습니다.', '별을 3개 모으십시오.'),
    (1, '별 열', 200, '별을 10개 모았습니다.', '별을 10개 모으십시오.'),
    (1, '별 스물다섯', 300, '별을 25개 모았습니다.', '별을 25개 모으십시오.'),
    (1, '별 예순', 500, '별을 60개 모았습니다.', '별을 60개 모으십시오.'),
    (1, '별 백', 800, '별을 100개 모았습니다.', '별을 100개 모으십시오.'),
    (1, '모든 별', 1500, '별을 195개 모았습니다.', '별을 195개 모으십시오.'),
    (2, '사냥꾼', 300, '한 전투에서 적 200을 쓰러뜨렸습니다.', '한 전투에서 적 200을 쓰러뜨리십시오.'),
    (2, '학살자', 500, '한 전투에서 적 300을 쓰러뜨렸습니다.', '한 전투에서 적 300을 쓰러뜨리십시오.'),
    (3, '대군', 500, '한 전투에서 300번 소환했습니다.', '한 전투에서 300번 소환하십시오.'),
    (4, '첫째 줄', 300, '첫째 줄의 스테이지를 모두 깼습니다.', '첫째 줄의 스테이지를 모두 깨십시오.'),
    (4, '둘째 줄', 300, '둘째 줄의 스테이지를 모두 깼습니다.', '둘째 줄의 스테이지를 모두 깨십시오.'),
    (5, '첫째 줄의 별', 500, '첫째 줄에서 별 12개를 모았습니다.', '첫째 줄에서 별 12개를 모으십시오.'),
    (5, '둘째 줄의 별', 500, '둘째 줄에서 별 12개를 모았습니다.', '둘째 줄에서 별 12개를 모으십시오.'),
    (6, '수집가', 300, '한 전투에서 자원 200을 모았습니다.', '한 전투에서 자원 200을 모으십시오.'),
    (7, '홀로 선 영웅', 500, '유닛 하나로 승리했습니다.', '유닛 하나만 소환하고 승리하십시오.'),
    (4, '숨은 길', 300, '스테이지 31을 깼습니다.', '스테이지 31을 깨십시오.'),
    (4, '마지막 길', 1000, '스테이지 63을 깼습니다.', '스테이지 63을 깨십시오.'),
    (8, '지도 완성', 1000, '지도 조각을 모두 맞췄습니다.', '지도 조각을 모두 맞추십시오.'),
    (4, '셋째 줄', 300, '셋째 줄의 스테이지를 모두 깼습니다.', '셋째 줄의 스테이지를 모두 깨십시오.'),
    (4, '넷째 줄', 300, '넷째 줄의 스테이지를 모두 깼습니다.', '넷째 줄의 스테이지를 모두 깨십시오.'),
    (5, '셋째 줄의 별', 500, '셋째 줄에서 별 12개를 모았습니다.', '셋째 줄에서 별 12개를 모으십시오.'),
    (5, '넷째 줄의 별', 500, '넷째 줄에서 별 12개를 모았습니다.', '넷째 줄에서 별 12개를 모으십시오.'),
    (9, '아슬아슬', 300, '성벽이 10 이하일 때 승리했습니다.', '성벽이 10 이하로 남은 채 승리하십시오.'),
    (10, '새 출발', 100, '스킬을 초기화했습니다.', '연구소에서 스킬을 초기화하십시오.'),
    (11, '일곱 칸', 500, '슬롯 7칸을 모두 열었습니다.', '슬롯 7칸을 모두 여십시오.'),
    (11, '만물박사', 1000, '스킬 37개를 배웠습니다.', '스킬 37개를 배우십시오.'),
]


def achievements():
    dat('ac', [[b(a[0]), s(a[1]), h(a[2]), s(a[3]), s(a[4])] for a in ACHIEVEMENTS])


if __name__ == '__main__':
    resources()
    widgets()
    launch()
    rules()
    skill_tabs()
    achievements()
