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


def skill_art():
    for n in range(64):                             # skill and achievement icons: card size
        png('img/skill/%d.png' % n, 84, 66)
    for n in range(16):                             # the portrait in a skill's info
        png('img/skill/info/%d.png' % n, 72, 100)
    for n in range(9):                              # health, attack, ... beside the portrait
        png('img/skill/info/a%d.png' % n, 40, 24)
    for n in range(3):
        png('img/skill/info/star%d.png' % n, 16, 16)
    for n in range(1, 5):                           # cost icons: fire, ice, earth, coin
        png('img/ui/ui%d.png' % n, 24, 24)
    png('img/ui/ui14.png', 24, 24)                  # stone cost


def map_art():
    for n in range(10):                             # the world map, in strips 149 apart
        png('img/map/wm%d.png' % n, 149, 600)
    for n in range(6):                              # stage icons
        png('img/map/s%d.png' % n, 72, 72)
    for n in range(64):                             # map pieces, 100 apart, drawn from -30
        png('img/map/%d.png' % n, 160, 160)
    png('img/stara0.png', 24, 24)
    png('img/ui/w0.png', 180, 180)                  # achievements, bottom left
    png('img/ui/w1.png', 180, 150)                  # skill lab, bottom right
    png('img/ui/w2.png', 40, 40)                    # stones
    png('img/ui/w3.png', 80, 80)                    # drag mode, top left
    for n in (4, 5):
        png('img/ui/w%d.png' % n, 40, 40)
    for n in (6, 7, 8, 9):                          # the edge arrows of the drag mode
        png('img/ui/w%d.png' % n, 80, 80)
    mmr('eff/7', [8], 80, (60, 60))                 # a stage opens


def formation_art():
    png('img/ui/0.png', 816, 480, (30, 40, 30, 255))
    for n in range(7):
        png('img/ui/b%d.png' % n, 40, 40)
    png('img/ui/1.png', 112, 112)                   # start button
    png('img/ui/2.png', 112, 112)
    for n in range(4):
        png('img/tile/%d.png' % n, 32, 18)          # a lane's kind, as the formation shows it
        for j in range(7):
            png('img/tile/%d/%d.png' % (n, j), 80, 60)


# skills: id -> (name, icon, info image, cooldown ms, kind, costs (fire, ice, earth, coin,
# stones), magic or mob record, description). Kinds: 0 a unit that walks its lane, 1 a unit
# placed on a row, 2 a spell on the front unit of a lane, 9 an upgrade that the lab keeps.
SKILLS = {
    0: ('병사', 0, 0, 1500, 0, (0, 0, 0, 2, 0), 0, '값싼 기본 보병입니다.'),
    1: ('창병', 1, 1, 2000, 0, (0, 0, 0, 3, 0), 1, '긴 창으로 조금 먼 적을 찌릅니다.'),
    2: ('기사', 2, 2, 3000, 0, (0, 0, 0, 5, 0), 2, '빠르고 강한 기병입니다.'),
    3: ('수호자', 3, 3, 4000, 0, (0, 0, 0, 6, 0), 3, '방패로 받는 피해를 반으로 줄입니다.'),
    4: ('화염 전사', 4, 4, 3000, 0, (2, 0, 0, 2, 0), 4, '불의 힘으로 강하게 벱니다.'),
    5: ('얼음 궁수', 5, 5, 3000, 0, (0, 2, 0, 2, 0), 5, '멀리서 얼음 화살을 쏩니다.'),
    6: ('골렘', 6, 6, 5000, 0, (0, 0, 3, 2, 0), 6, '느리지만 아주 튼튼합니다.'),
    7: ('고블린', 7, 7, 1500, 0, (0, 0, 0, 2, 0), 7, '적의 약한 보병입니다.'),
    8: ('오크', 8, 8, 2500, 0, (0, 0, 0, 3, 0), 8, '적의 강한 보병입니다.'),
    9: ('트롤', 9, 9, 4000, 0, (0, 0, 0, 5, 0), 9, '적의 거대한 괴물입니다.'),
    10: ('드래곤', 10, 10, 8000, 0, (0, 0, 0, 8, 0), 10, '적의 우두머리입니다.'),
    11: ('불의 탑', 11, 11, 5000, 1, (0, 0, 0, 3, 0), 11, '자기 편 절반에 세우면 불 자원을 만듭니다.'),
    12: ('얼음 탑', 12, 12, 5000, 1, (0, 0, 0, 3, 0), 12, '자기 편 절반에 세우면 얼음 자원을 만듭니다.'),
    13: ('대지 탑', 13, 13, 5000, 1, (0, 0, 0, 3, 0), 13, '자기 편 절반에 세우면 대지 자원을 만듭니다.'),
    20: ('화염구', 20, 14, 3000, 2, (2, 0, 0, 0, 0), 0, '길 맨 앞의 적에게 불덩이를 던집니다.'),
    21: ('얼음 화살', 21, 14, 3000, 2, (0, 2, 0, 0, 0), 1, '길 맨 앞의 적을 얼음으로 꿰뚫습니다.'),
    22: ('치유', 22, 15, 4000, 2, (0, 0, 2, 0, 0), 2, '길 맨 앞의 우리 유닛을 치료합니다.'),
    60: ('성벽', 60, 15, 0, 9, (0, 0, 0, 0, 0), 0, '레벨마다 성벽의 체력이 늘어납니다.'),
    61: ('채집', 61, 15, 0, 9, (0, 0, 0, 0, 0), 0, '레벨마다 동전이 더 자주 나타납니다.'),
    62: ('지휘', 62, 15, 0, 9, (0, 0, 0, 0, 0), 0, '레벨마다 슬롯이 한 칸 늘어납니다.'),
}

# mob records: sprite, (attack, health) for levels 0..4, placed, 1 guard / 2 fast, ability
# (first record + 1, one a level; 0 none), walking speed (ms a step of 220), reach
MOBS = [
    (0, [(3, 10), (4, 12), (5, 14), (6, 16), (7, 18)], 0, 0, 0, 35, 20),
    (1, [(4, 12), (5, 14), (6, 16), (7, 18), (8, 20)], 0, 0, 0, 40, 30),
    (2, [(6, 20), (7, 23), (8, 26), (9, 29), (10, 32)], 0, 2, 0, 30, 20),
    (3, [(3, 30), (3, 35), (4, 40), (4, 45), (5, 50)], 0, 1, 0, 50, 20),
    (4, [(7, 14), (8, 16), (9, 18), (10, 20), (11, 22)], 0, 0, 0, 35, 20),
    (5, [(5, 10), (6, 11), (7, 12), (8, 13), (9, 14)], 0, 0, 0, 45, 60),
    (6, [(8, 40), (9, 46), (10, 52), (11, 58), (12, 64)], 0, 1, 0, 60, 20),
    (7, [(2, 8), (3, 10), (4, 12), (5, 14), (6, 16)], 0, 0, 0, 40, 20),
    (8, [(4, 14), (5, 17), (6, 20), (7, 23), (8, 26)], 0, 0, 0, 40, 20),
    (9, [(6, 25), (7, 30), (8, 35), (9, 40), (10, 45)], 0, 1, 0, 55, 25),
    (10, [(10, 60), (12, 70), (14, 80), (16, 90), (18, 100)], 0, 0, 0, 50, 40),
    (11, [(0, 20), (0, 24), (0, 28), (0, 32), (0, 36)], 1, 0, 1, 100, 0),
    (12, [(0, 20), (0, 24), (0, 28), (0, 32), (0, 36)], 1, 0, 6, 100, 0),
    (13, [(0, 20), (0, 24), (0, 28), (0, 32), (0, 36)], 1, 0, 11, 100, 0),
]

# abilities: (type, param1, param2, value); type 0 param1 4: makes a cell of resource
# `value` every param2 ms. Each tower has one a level.
ABILITIES = [(0, 4, 7000 - lv * 800, kind) for kind in range(3) for lv in range(5)]

# magic: (effect code, target: 0 the enemy's front unit, 1 our front unit; value a level)
MAGIC = [
    (1, 0, (-6, -9, -12, -15, -18)),                # fireball
    (3, 0, (-5, -8, -11, -14, -17)),                # ice arrow
    (5, 1, (6, 9, 12, 15, 18)),                     # heal
]


def skills():
    recs = []
    for sid in range(max(SKILLS) + 1):
        name, icon, info, cool, kind, costs, magic, text = SKILLS.get(
            sid, ('-', 0, 0, 1000, 9, (0, 0, 0, 0, 0), 0, '-'))
        recs.append([s(name), b(icon), b(info), h(cool), b(kind)] + [b(c) for c in costs]
                    + [b(magic), s(text)])
    dat('skill', recs)
    recs = []
    for sprite, levels, placed, move, ability, speed, reach in MOBS:
        recs.append([h(sprite)] + [h(v) for lv in levels for v in lv]
                    + [b(placed), b(move), b(ability), h(speed), h(reach)])
        # six animations: (enemy, ours) x (walk, attack, fall); the fall ends
        mmr('mob/%d' % sprite, [4, 4, 5, 4, 4, 5], 120, (50, 70) if placed else (40, 60),
            (-25, -70) if placed else (-20, -60))
    dat('mob', recs)
    dat('ability', [[b(t), b(p1), h(p2), h(v)] for t, p1, p2, v in ABILITIES])
    dat('magic', [[h(code), b(target)] + [h(v) for v in values] for code, target, values in MAGIC])


# ---------------------------------------------------------------- stages
STAGES = 65


def stage(n):
    """(mode, keeps its phase, map piece, title, battle script, enemy base picture, lanes,
    our base, their base, enemy skills (id, level), star times in tenths of a second)."""
    lanes = (n % 4, -1, -1) if n == 0 else (n % 4, (n + 1) % 4, -1) if n < 20 else (n % 4, (n + 1) % 4, (n + 2) % 4)
    level = min(4, n // 13)
    enemies = [(7, level)] if n == 0 else [(7, level), (8, level)] + ([(9, level)] if n >= 20 else []) \
        + ([(10, level)] if n % 13 == 12 else [])
    script = 'bs0' if n == 0 else 'bs1' if n < 20 else 'bs2'
    return (0, 0, min(n, 63), '제%d 전장' % (n + 1), script, 0 if n % 13 else 1, lanes,
            15, 6 + n * 2, enemies, (1200 + n * 10, 600 + n * 10, 0))


def stages():
    recs = []
    for n in range(STAGES):
        mode, keep, piece, title, script, op, lanes, ours, theirs, enemies, times = stage(n)
        skills = list(enemies) + [(-1, 0)] * (10 - len(enemies))
        recs.append([b(mode), b(keep), h(piece), s(title), s(script), b(op)] + [b(v) for v in lanes]
                    + [i(ours), i(theirs)] + [b(v) for e in skills for v in e] + [h(t) for t in times])
    dat('stageset0', recs)
    recs = []
    for n in range(STAGES):
        row, col = n // 13, n % 13
        if row % 2:
            col = 12 - col
        icon = 4 if n % 13 == 12 else n % 4      # a boss every 13 stages
        recs.append([b(icon), b(icon), b(icon), h(30 + col * 112), h(100 + row * 100)])
    dat('world', recs)
    for n in range(2):
        png('img/op%d.png' % n, 120, 160)           # the enemy base


# popups: (buttons: 0 one, 1 two, 2 two with no chosen, 3 none and a progress mark, text)
POPUPS = {
    1: (2, '전투를 포기하고 지도로 돌아가시겠습니까?'),
    2: (2, '이 스테이지를 처음부터 다시 하시겠습니까?'),
    3: (0, '편성된 유닛이 없습니다. 유닛을 눌러 슬롯에 넣으세요.'),
    4: (0, '이 유닛에 필요한 자원을 만드는 탑이 편성되어 있지 않습니다.'),
    6: (1, '바뀐 스킬을 저장하시겠습니까? 아니오를 누르면 되돌립니다.'),
    7: (0, '스톤이 부족합니다.'),
    8: (0, '이 스테이지에는 %1이(가) 편성되어야 합니다.'),
    12: (1, '%1 스톤으로 이 스테이지를 여시겠습니까?'),
    13: (1, '%1 스톤을 보내시겠습니까?'),
    14: (1, '받은 스톤이 있는지 확인하시겠습니까?'),
    15: (3, '스톤을 보내는 중입니다.'),
    16: (3, '받은 스톤을 확인하는 중입니다.'),
    17: (0, '스톤을 보냈습니다.'),
    18: (0, '받은 스톤이 없습니다.'),
    19: (0, '%1 스톤을 받았습니다.'),
    20: (0, '스톤을 보내지 못했습니다. 받는 번호를 확인하세요.'),
    21: (0, '받는 번호와 보낼 스톤을 입력하세요.'),
    22: (0, '서버에 접속할 수 없습니다. 잠시 후 다시 시도하세요.'),
    23: (0, '이 화면에서는 스톤을 살 수 없습니다.'),
    24: (1, '설정을 처음으로 되돌리시겠습니까?'),
    25: (0, '설정을 되돌렸습니다.'),
    33: (0, '게임을 처음 화면으로 돌아갑니다.'),
    36: (0, '게임을 처음 화면으로 돌아갑니다.'),
    37: (1, '%1 스톤을 %2원에 구입하시겠습니까?'),
    42: (2, '스킬을 모두 처음으로 되돌리시겠습니까? 쓴 스톤의 80%를 돌려받습니다.'),
    46: (1, '스킬을 초기화하시겠습니까?'),
    49: (0, '길을 걸어가는 유닛이 하나는 편성되어야 합니다.'),
    50: (0, '아직 갈 수 없는 곳입니다.'),
    51: (1, '정식판을 구입하러 T 스토어로 가시겠습니까?'),
    52: (2, '저장된 진행을 모두 지우고 처음부터 시작하시겠습니까?'),
}


def popups():
    dat('popup', [[b(POPUPS.get(n, (0, ''))[0]), s(POPUPS.get(n, (0, '알림'))[1])] for n in range(53)])


# ---------------------------------------------------------------- scripts
def scene_text(icon, top, size, text):
    """A text bubble: a character icon (0 none), its top (negative: from the bottom),
    its height in 60s. It waits for a tap."""
    return [s('text'), b(icon), h(top), b(size), b(0), s(text)]


def scene_tap():
    """Waits for a tap on the screen below (an image that is not there)."""
    return [s('image'), b(0), h(0), b(0), b(0), s('')]


def scenes():
    # the map runs scene<stageNo> (the stage opened after a win), and so does the skill
    # lab; the formation runs scene0 for stage 0. 'stage' opens a stage on the map.
    dat('scene0', [scene_text(1, -10, 2, '지휘관님, 어서 오십시오! 첫 전장이 열렸습니다. '
                                       '열린 스테이지를 눌러 부대를 편성하고 출전하십시오.'),
                   scene_tap(), [s('stage'), b(0)]])
    for n in range(1, STAGES):
        dat('scene%d' % n, [[s('stage'), b(n)]])
    for n in range(2):
        png('img/chr/%d.png' % n, 100, 120)


def battle_gain(fire, ice, earth, coin):
    return [s('mon_gain'), b(fire), h(ice), b(earth), b(coin)]


def battle_cast(slot, lane=-1, row=-1):
    """The enemy casts skill slot of its stage record on a lane (-1 any), row (-1 any)."""
    return [s('cast'), b(slot), h(lane), b(row)]


def battle_wait(ms):
    return [s('delay'), b(0), h(ms)]


def battle_jump(to):
    return [s('random'), b(100), h(to)]


def battle_text(text, lines=2):
    return [s('text'), b(1), h(-10), b(lines), b(0), s(text)]


def battle_scripts():
    dat('bs0', [battle_text('적 기지를 무너뜨리십시오! 길 위의 동전을 눌러 모으고, 왼쪽 슬롯의 '
                            '병사를 누른 뒤 길을 누르면 병사가 출전합니다.', 3),
                battle_wait(4000), battle_gain(0, 0, 0, 2), battle_cast(0), battle_wait(9000), battle_jump(2)])
    for name, coins, strong, pace in (('bs1', 3, 1, 7000), ('bs2', 5, 2, 4000)):
        dat(name, [battle_wait(pace - 2000),
                   [s('gosub'), b(0), h(9)],           # a first wave
                   [s('loop'), b(3), h(5)],            # three passes up to record 5: weak units
                   battle_gain(0, 0, 0, coins), battle_cast(0), battle_wait(pace),
                   battle_cast(strong), battle_wait(5000),  # then a strong one
                   [s('end')],                         # from the top again
                   battle_gain(0, 0, 0, coins + 1), battle_cast(0),
                   [s('end')]])                        # back from the wave


def battle_art():
    for n in range(4):
        png('img/bg%d.png' % n, 816, 480, (40 + n * 20, 60, 40, 255))
    for n in range(5, 9):                           # resource cells: fire, ice, earth, coin
        png('img/ui/ui%d.png' % n, 40, 40)
    png('img/ui/coin0.png', 40, 40)                 # a bonus point
    png('img/ui/ui9.png', 60, 40)                   # the base's badge
    for n in range(10, 14):                         # coin, fire, ice, earth counters
        png('img/ui/ui%d.png' % n, 40, 40)
    png('img/ui/ui13a.png', 40, 40)
    png('img/ui/ui15.png', 10, 10)                  # the point between seconds and tenths
    png('img/wave1.png', 60, 30)
    for n in range(8):
        png('img/tile/f%d.png' % n, 100, 60)        # a lane on fire
    png('img/plus.png', 24, 24)
    png('img/minus.png', 24, 24)
    for n in range(5):                              # pause menu: resume, retry, options, help, quit
        png('img/smenu/m%d.png' % n, 200, 56)
        png('img/smenu/f%d.png' % n, 200, 56)
    for n in range(3):
        png('img/ui/star%d.png' % n, 70, 70)
    mmr('eff/0', [4, 4], 60, (30, 30))              # a hit
    for n in (1, 3, 5):                             # spells: they act after frame 5
        mmr('eff/%d' % n, [8], 80, (60, 60))
    mmr('eff/2', [8], 60, (50, 50))                 # a unit appears
    mmr('eff/6', [4], 100, (30, 30))
    mmr('eff/9', [6, 6], 50, (40, 40))              # a cell is taken
    mmr('eff/10', [8], 80, (816, 480), (-408, -240))
    mmr('eff/50', [10], 100, (300, 100))            # the battle begins
    mmr('eff/51', [13], 100, (400, 150))            # lost: a tap after frame 8
    mmr('eff/52', [12], 100, (400, 150))            # won: stars at 5 and 6, a tap after 9


def lab_art():
    png('img/lab/0.png', 816, 480, (50, 30, 60, 255))
    for n in range(1, 5):                           # tabs, as pressed
        png('img/lab/%d.png' % n, 90, 80)
    png('img/lab/5.png', 140, 60)                   # upgrade: not now
    png('img/lab/6.png', 140, 60)                   # upgrade
    png('img/lab/7.png', 40, 40)
    png('img/lab/8.png', 110, 110)                  # stone shop
    png('img/lab/9.png', 77, 77)                    # reset
    png('img/lab/10.png', 77, 77)                   # send and receive stones
    png('img/lab/11.png', 40, 40)                   # a stone
    for n in range(3):                              # receive, send, close
        png('img/menu/r%d.png' % n, 200, 70)
    png('img/menu/n4.png', 90, 30)                  # the phone number's label
    png('img/menu/n5.png', 90, 30)                  # the stones' label
    png('img/menu/n6.png', 80, 60)                  # send
    png('img/numpad.png', 816, 100)                 # 1..9, 0, delete
    for t, tab in enumerate(TABS):                  # the panel behind each tab's skills
        png('img/lab/%d.png' % (t + 12), 430, 10 + (len(tab) + 3) // 4 * 115)


# help: chapters 0 and 1, then the pages of chapter 2, then chapter 3 (title, text)
HELP = [
    ('게임 방법', '적 기지를 먼저 무너뜨리면 이깁니다. 우리 성벽이 무너지면 집니다.\n\n'
     '길 위에 나타나는 동전과 자원을 눌러 모으십시오. 위에서 떨어지는 보너스도 놓치지 마십시오.\n\n'
     '왼쪽 슬롯의 스킬을 누른 뒤 길을 누르면 스킬을 씁니다. 걷는 유닛은 길을, 탑은 줄을, '
     '마법은 길 맨 앞의 유닛을 고릅니다.\n\n'
     '빨리 이길수록 별을 많이 받습니다. 별을 처음 받을 때마다 스톤 100개가 주어집니다.\n\n'
     '스톤으로 연구소에서 스킬을 배우고 올릴 수 있습니다.'),
    ('유닛과 자원', '병사, 창병, 기사, 수호자는 동전으로 소환합니다.\n\n'
     '불, 얼음, 대지의 유닛과 마법은 그 자원이 필요합니다. 자원은 같은 속성의 탑이 만듭니다. '
     '탑을 편성하지 않으면 그 자원을 쓰는 유닛을 편성할 수 없습니다.\n\n'
     '수호자처럼 방패를 든 유닛은 받는 피해가 반으로 줄어듭니다.'),
    ('스킬 (1/3)', '기본: 병사, 창병, 기사, 수호자, 성벽, 채집, 지휘.\n\n지휘의 레벨마다 슬롯이 한 칸 늘어납니다.'),
    ('스킬 (2/3)', '불: 화염구, 불의 탑, 화염 전사.\n\n얼음: 얼음 화살, 얼음 탑, 얼음 궁수.'),
    ('스킬 (3/3)', '대지: 치유, 대지 탑, 골렘.\n\n초기화하면 쓴 스톤의 80%를 돌려받습니다.'),
    ('만든 사람들', 'Hero Tactics 2\n\nBrightforge'),
]


def options_help_art():
    png('img/option/0.png', 200, 60)                # title
    for n in (1, 2):                                # volume, reset
        png('img/option/%d.png' % n, 100, 60)
    for n in range(10, 17):                         # the volume: 10 off, 12..16 for 1..5
        png('img/option/%d.png' % n, 80, 60)
    for n in range(4):                              # help's chapters
        png('img/menu/h%d.png' % n, 240, 36)
    png('img/gr.png', 300, 200)
    for n in range(3):                              # the purchase screen's pages
        png('img/f%d.png' % n, 816, 480)
    dat('help', [[s(t), s(x)] for t, x in HELP])


if __name__ == '__main__':
    resources()
    widgets()
    launch()
    rules()
    skill_tabs()
    achievements()
    skill_art()
    map_art()
    formation_art()
    skills()
    stages()
    popups()
    scenes()
    battle_scripts()
    battle_art()
    lab_art()
    options_help_art()
