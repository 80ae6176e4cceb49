#!/usr/bin/env python3
"""Writes every data resource the game reads into src/main/resources (layouts
checked against the readers in src/main/java):
game.key, data_init.data, rms_init.data, 0.str, music, image, color.date, map_pdat, map_edat
and the stand-alone PNGs (logo0-2, new, new0-4, 0-6, 60/00, 60/01).
All art is a blank placeholder: every PNG is one plain colour at the pixel size the code expects.
Standard library only; run with python3 from anywhere."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def b(seq):                                   # signed or unsigned ints -> bytes
    return bytes(x & 0xFF for x in seq)


def rbytes(v):                                # Resources.readBytes / prefixLength
    return b([len(v)] + list(v))


def rtab2(rows):                              # readByteTable2 / packTable
    return b([len(rows)]) + b''.join(rbytes(r) for r in rows)


def rtab3(t):                                 # readByteTable3
    return b([len(t)]) + b''.join(rtab2(r) for r in t)


def rshorts(v):                               # readShorts (little-endian values)
    return b([len(v)]) + b''.join(struct.pack('<h', x) for x in v)


def rshorttab(rows):                          # readShortTable
    return b([len(rows)]) + b''.join(rshorts(r) for r in rows)


def pad(data, size):
    assert len(data) <= size, (len(data), size)
    return data + bytes(size - len(data))


def pack_slots(parts, offsets):               # part k fills [offsets[k], offsets[k+1]), zero-padded
    return b''.join(pad(p, offsets[k + 1] - offsets[k]) for k, p in enumerate(parts))


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- PNG (8-bit indexed, plain fill)
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, palette):                       # every pixel is palette index 0
    raw = (b'\0' + bytes(w)) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(bytes(c) for c in palette))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def colour(k):                                # a plain, fairly dark colour per number
    return (40 + k * 67 % 150, 40 + k * 131 % 150, 40 + k * 29 % 150)


# ---------------------------------------------------------------- game.key
UP, DOWN, LEFT, RIGHT, FIRE, LSK, RSK = 12, 13, 14, 15, 16, 17, 18    # key slots of codes -1..-7


def key_page(digits, fire):
    page = [0] * 26
    for slot, action in list(digits.items()) + [(UP, 1), (DOWN, 2), (LEFT, 3), (RIGHT, 4),
                                                (FIRE, fire), (LSK, 6), (RSK, 7)]:
        page[slot] = action
    return page


MOVE = [{2: 1, 8: 2, 4: 3, 6: 4}, {1: 1, 7: 2, 4: 3, 5: 4}]          # scheme 0 / scheme 1
BOMB = [5, 6]
EXTRA = [{1: 15, 3: 15, 7: 21, 9: 21}, {2: 15, 3: 15, 8: 21, 9: 21}]  # water 15, remote 21
pages = []
for kind, ok in ((0, 6), (1, 5), (2, 5)):                            # menu, text, game pages
    for s in (0, 1):
        d = dict(MOVE[s])
        d[BOMB[s]] = ok
        if kind == 2:
            d.update(EXTRA[s])
        pages.append(key_page(d, ok))
write('game.key', b'\0' + rtab2(pages))

# ---------------------------------------------------------------- data_init.data
TEMPLATE = [8, 0, -1, 1, 0, 1, 0, 0, 0, 16, 16, 0, -1, 0, 0]
tables = [
    rshorttab([[0, 0]] * 5),                  # 1 world-map scenery rows (draw nothing)
    rshorttab([[0, 0]] * 5),                  # 2 scenery {speed, x}
    rtab3([[[0]] * 9] * 4),                   # 3 player animation [facing][state] -> image 0
    rtab2([[k] for k in range(10)]),          # 4 item icons: kinds 0..8, card = last row (9)
    rshorttab([[0], [0]]),                    # 5 extra random items per level range: none
    # 6 item caps {cap, player byte}: speed, bombs, fire, hearts, remote, red bombs (applyAction
    #   also sets the red-bomb count to 5), wall-pass, kick
    rtab2([[3, 14], [3, 15], [3, 16], [3, 9], [1, 17], [1, 18], [1, 19], [1, 20]]),
    rtab2([[k] * 5 for k in range(4)]),       # 7 bomb animation by kind % 20
    rtab2([[k] * 5 for k in range(4)]),       # 8 fire: row 0 arm, row 1 centre (5 frames)
    rtab2([TEMPLATE] * 15),                   # 9 monster templates, 15 x 15
    rtab3([[[0]] * 7] * 15),                  # 10 monster animation [kind][state]
    rshorts([100] * 15),                      # 11 score per monster kind
    rtab3([[[0] * 5] * 4] * 15),              # 12 monster passability (0 = blocked)
    rtab2([[2, 2]] * 15),                     # 13 monster max step in pixels
    rbytes([0, 0]),                           # 14 hazard animation
    rtab3([[[0, 0]] * 2] * 7),                # 15 projectile animation
    rtab3([[[0, 0]] * 2] * 7),                # 16 arc trajectories
    rbytes([0, 0]),                           # 17 boss-effect frames
    rtab3([[[0] * 5] * 4] * 15),              # 18 boss-effect animation
    rtab2([[0, 0]] * 11),                     # 19 game-over decoration offsets
]
write('data_init.data', pad(b''.join(tables), 1991))

# ---------------------------------------------------------------- rms_init.data
ROWS, COLS = 13, 17
world = [[-128] * COLS for _ in range(ROWS)]
order = list(range(1, 40))                                           # 7 lies between 6 and 8
cells = []
for i, r in enumerate((3, 5, 7, 9, 11)):                             # snake over odd rows/cols
    cs = list(range(1, 16, 2))
    cells += [(r, c) for c in (cs if i % 2 == 0 else cs[::-1])]
cells = cells[:len(order)]
for lv, (r, c) in zip(order, cells):
    world[r][c] = lv
for (r0, c0), (r1, c1) in zip(cells, cells[1:]):                     # path cell between nodes
    world[(r0 + r1) // 2][(c0 + c1) // 2] = 0
# flagData[1][1] / [2][1] stay -128: the code opens hidden level 120 there, above node (3, 1)
assert cells[0] == (3, 1) and world[1][1] == world[2][1] == -128
CARDS = [4, 6, 10, 14, 16, 20, 24, 28, 32, 36]   # mapped levels with a card (exit levels)
START = (cells[0][1], cells[0][0], order[0])                         # x, y, level code 1

rms = [
    rbytes([3, 0, 0, 1, 0, 0]),               # settings: volume 3, ..., language 0, scheme 0
    rtab2([[0] * 7] * 5),                     # high scores: five empty rows
    rbytes([0, 0]),                           # slot info: empty slot
    rtab2(world),                             # world map 13 x 17
    rbytes(CARDS),                            # card list
    rtab2([[0, 0, 0], list(START)]),          # position: previous, current (tutorial node)
    rbytes([1, 2, 8, 0, 1, 0, 0, -1, -1, 1, 3, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0]),  # player
]
write('rms_init.data', b'\0' + pack_slots(rms, [0, 7, 48, 51, 286, 297, 306, 328]))

# ---------------------------------------------------------------- 0.str
HELP = [
    '【游戏介绍】', '在迷宫里放置炸弹，', '炸开砖块，消灭怪物。', '每关开始时会说明', '过关条件：',
    '消灭所有怪物，', '或者找到出口。', '每关限时5分钟，', '时间用完则失败。', '祝你好运！',
    '【操作1】', '2 4 6 8：移动', '5：放置炸弹', '1 或 3：浇水', '7 或 9：遥控引爆',
    '左软键：暂停菜单', '右软键：商店', '设置里可改为操作2', '', '',
    '【操作2】', '1上 7下 4左 5右', '6：放置炸弹', '2 或 3：浇水', '8 或 9：遥控引爆',
    '左软键：暂停菜单', '右软键：商店', '设置里可改为操作1', '', '',
    '【道具一】', '', '溜冰鞋：走得更快', '', '炸弹：可放炸弹+1',
    '', '火焰：爆炸范围+1', '', '爱心：生命值+1', '',
    '【道具二】', '', '遥控器：遥控引爆', '', '红炸弹：5颗强力炸弹',
    '', '穿墙鞋：穿过砖块', '', '踢腿：能踢动炸弹', '',
    '【地图与卡片】', '方向键选择关卡，', '左软键进入关卡。', '第7关需要购买开启。', '有些关卡的砖块里',
    '藏着卡片，炸开就能', '拿到。集齐10张卡片，', '隐藏关卡就会出现！', '', '']
ABOUT = ['重制版本 1.0', '美术资源为占位图。', '操作说明见帮助。', '感谢游玩！']
BEGIN = ['迷宫里出现了许多怪物，', '小镇的宝物被抢走了。', '带上炸弹出发吧，', '把宝物夺回来！']
STAGE_INFO = ['击败首领！', '消灭所有怪物！', '找到出口！', '摧毁所有目标！', '训练关：按提示操作']


def teach(s):                                 # 25 steps, 39 lines; s = key scheme
    up, down, left, right = ('2', '8', '4', '6') if s == 0 else ('1', '7', '4', '5')
    bomb, water, remote = ('5', '1或3', '7或9') if s == 0 else ('6', '2或3', '8或9')
    return ['欢迎来到训练关！按%s继续' % bomb, '按%s键向上走' % up, '松开按键', '按%s键向下走' % down,
            '松开按键', '按%s键向左走' % left, '松开按键', '按%s键向右走' % right, '松开按键',
            '按%s键放置炸弹' % bomb, '炸弹能炸开砖块', '按%s键浇水' % water, '能浇灭面前的炸弹',
            '按%s键遥控引爆' % remote, '要先拿到遥控器', '很好！按%s继续' % bomb,
            '下面介绍道具，按%s继续' % bomb,
            '溜冰鞋', '走得更快', '炸弹', '可放炸弹数+1', '火焰', '爆炸范围+1', '爱心', '生命值+1',
            '遥控器', '可以遥控引爆炸弹', '红炸弹', '5颗强力炸弹', '穿墙鞋', '可以穿过砖块',
            '踢腿', '能踢动炸弹', '炸开砖块会出现道具，', '也可能找到卡片。', '集齐10张卡片，',
            '隐藏关卡就会开启。', '训练结束！', '按%s键返回地图' % bomb]


def strings(lines):
    return b([len(lines)]) + b''.join(struct.pack('>H', len(t)) + t.encode('utf-16-be') for t in lines)


STR_OFFSETS = [0, 2581, 2976, 3159, 3558, 5393, 7228, 7717, 7884, 8069]
blocks = [HELP, ABOUT, BEGIN, STAGE_INFO, teach(0), teach(1),
          ['首领被打倒了！', '迷宫恢复了平静。'], ['首领被打倒了！'],
          ['恭喜你打败了所有怪物！', '宝物终于夺回来了。', '小镇恢复了和平，', '谢谢游玩！']]
write('0.str', b'\0' + pack_slots([strings(x) for x in blocks], STR_OFFSETS))

# ---------------------------------------------------------------- music
def smf(program, notes):                      # format 0, one track, 96 ticks per quarter note
    ev = b'\0\xff\x51\x03\x07\xa1\x20' + bytes([0, 0xC0, program])
    for n in notes:
        ev += bytes([0, 0x90, n, 80, 96, 0x80, n, 0])
    ev += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


TUNES = [(0, [60, 64, 67, 72, 67, 64]), (0, [57, 60, 64, 60]), (0, [60, 62, 64, 65, 67]),
         (0, [62, 65, 69, 65]), (0, [48, 51, 55, 51]), (0, [60, 64, 67, 72]), (0, [67, 66, 65, 64])]
write('music', b'\0' + pack_slots([smf(*t) for t in TUNES],
                                  [0, 2644, 6989, 9916, 12688, 17656, 18807, 19351]))

# ---------------------------------------------------------------- image archive
GROUP_OFFSETS = [  # byte offsets of the images inside each group (GameScreen loadImage)
    [0, 233, 487, 696, 956, 1167, 1402, 1710, 1923, 2136, 2327, 2540, 2717, 2938, 3268, 3540, 3794,
     4058, 4273, 4484, 4739, 4993, 5184, 5397], [0, 322, 665, 978, 1266],
    [0, 511, 1013, 1532, 2066, 2620, 3173, 3701, 4255, 4878, 5553, 6262, 6963, 7733, 8500, 9186, 9886,
     10553, 11104, 11656, 12233, 12807, 13412, 14017, 14580, 15080, 15604, 16193, 16713, 16959,
     17165, 17347, 17509, 17642, 17847, 18065, 18203],
    [0, 159, 355, 783, 1048, 1271, 1494, 1656, 2089, 2396, 3102, 3576, 3818, 4065, 4258],
    [0, 237, 472, 669, 866, 1055, 1249, 1482, 1718, 1951, 2195, 2432, 2677, 2980, 3294, 3599, 3889,
     4157, 4403, 4669, 4937, 5126, 5223], [0, 291, 577, 969, 1350, 1552],
    [0, 277, 653, 1065, 1392, 1927, 2263, 2587, 2851, 3264, 3540],
    [0, 169, 330, 508, 680, 851, 1027, 1201, 1374, 1546, 1723, 1835, 2016, 2193, 2383, 2577, 2765,
     2956, 3145, 3333, 3516, 3708, 3841], [0, 222, 444, 671, 920, 1169],
    [0, 411, 822, 1393, 1959, 2178, 2562, 2800, 2981, 3221, 3529, 3839, 3984, 4168, 4366, 4560, 4713,
     4925, 5079], [0, 7518, 8031, 12547, 17060, 17384, 17683],
    [0, 226, 477, 732, 990, 1196, 1388, 1553, 1676], [0, 364, 732, 952, 1127, 1275, 1414],
    [0, 476, 954, 1245, 1489, 1654], [0, 286, 608, 891], [0, 314, 476], [0, 385, 738, 1062, 1514],
    [0, 216, 430, 858, 1023, 1219, 1353, 1530], [0, 552, 1094, 1550, 2172, 2641, 2811, 3001, 3272, 3496],
    [0, 1608, 3224, 4489, 4731, 5019, 5268, 5466, 5681], [0, 1136, 2146, 2400, 2718, 2967],
    [0, 427, 874, 1258, 1675, 2118, 2255], [0, 524, 1167], [0, 447, 568, 695]]
# pixel sizes per group from the code's frame table; groups 18-23 are not in it (16x16)
SIZES = ('16x16*23|16x23*2 16x16*2|23x27*2 23x29*2 23x38 23x37 23x29 23x30 27x32 25x31 25x30*2 46x30 '
         '45x30 25x30 29x30 29x34 23x27*2 23x29*2 22x40 22x39 23x29 23x34 27x31 23x35 27x32 30x29 21x27 '
         '22x22 19x14 17x5 25x21 22x24 19x30|17x17 24x14 48x32 35x18 36x19*2 20x10 32x32 23x22 64x48 '
         '32x32 24x16 24x19 32x48|16x16*20 12x16 1x16|20x24*2 27x30*2 14x13|19x19 21x21 28x25 23x21 '
         '25x25 16x25 21x19 18x16 19x18 13x19|9x13*10 3x8 11x19*10 3x8|16x16*5|26x28*2 103x40*2 10x8 '
         '22x21 12x15 5x11 15x12 20x23*2 16x16*2 16x23 16x32 16x6 8x9 6x16|226x212 80x28 81x90 84x93 '
         '49x50 53x54|18x13 16x21 16x23 16x21 18x11 22x7 14x7 6x5|25x24 25x26*2 17x17 14x13 16x5|'
         '31x32 35x32 14x23 26x22 25x18|19x22 20x25 14x24|18x19 5x11|24x34 23x37 42x23 23x41|23x22 '
         '23x20 16x42 14x15 20x26 16x16 16x13|16x16*9|16x16*8|16x16*5|16x16*6|16x16*2|16x16*3')
sizes = []
for grp in SIZES.split('|'):
    for tok in grp.split():
        wh, _, n = tok.partition('*')
        sizes += [tuple(int(v) for v in wh.split('x'))] * int(n or 1)
assert len(sizes) == 233
TILE_COLOURS = {0: (40, 96, 40), 1: (120, 120, 120), 2: (150, 96, 48), 3: (40, 64, 200)}
PALETTE_IDS = {200: 21, 201: 21, 209: 38, 210: 38, 217: 44}         # id -> colours in PLTE
GREY = (128, 128, 128)

groups, k = [], 0
for offs in GROUP_OFFSETS:
    imgs = []
    for _ in offs[1:]:
        c = TILE_COLOURS.get(k, colour(k))
        imgs.append(png(*sizes[k], [c] + [GREY] * (PALETTE_IDS.get(k, 1) - 1)))
        k += 1
    groups.append(pack_slots(imgs, offs))
write('image', b'\0\0' + b'\0'.join(groups))                       # one spare byte between groups

# ---------------------------------------------------------------- color.date
entries = []
for pid, n in PALETTE_IDS.items():
    pal = bytes((255 - v for v in colour(pid))) + bytes(GREY) * (n - 1)   # recoloured index 0
    entries.append(b'PLTE' + pal + struct.pack('>I', zlib.crc32(b'PLTE' + pal)))
write('color.date', b'\0' + pack_slots(entries, [0, 71, 142, 264, 386, 526]))

# ---------------------------------------------------------------- map_pdat
PD = [0, 497, 927, 1361, 1843, 2281, 2723, 3133, 3575, 4173, 4631, 5189, 5651, 6081, 6699, 7285, 7727,
      8153, 8999, 9437, 10283, 10761, 11191, 11633, 12095, 12777, 13263, 13729, 14351, 14781, 15291,
      15721, 16407, 16905, 17391, 17889, 18347, 18789, 19227, 19665, 20143]
ED = [0, 30, 60, 78, 108, 145, 186, 224, 261, 298, 316, 350, 394, 435, 453, 487, 524, 571, 601, 619,
      656, 693, 723, 764, 782, 823, 867, 908, 952, 986, 1027, 1045, 1089, 1126, 1171, 1212, 1249, 1286,
      1304, 1322]
W, H = 15, 13
MONSTER_CELLS = [(13, 1), (1, 11), (11, 9), (9, 5), (13, 7), (5, 11), (11, 3), (3, 9)]
EXIT, EXIT_GUARDS, CARD_CELL = (13, 11), [(12, 11), (13, 10)], (7, 6)
KEEP_FREE = {(1, 1), (2, 1), (3, 1), (1, 2), (1, 3)}                  # player start (1, 1)


def monsters(n):                              # spawn cells of stage n (fits its map_edat slot)
    return MONSTER_CELLS[:min((ED[n - 1] - ED[n - 2] - 15) // 3, 2 + n // 10)]


def layer(records, cells):                    # header, records column-major, cells row-major
    cols = [r[i] for i in range(4) for r in records]
    return b([0, 0, W, H, 16, 16, len(records)] + cols + cells)


def level_map(n):
    size = PD[n] - PD[n - 1]
    if size < 16 + 4 * 5 + 2 * W * H:         # slot 7: room for one record only
        ground, objs, kinds = [], [[8, 0, 1, 0]], ['wall']
    else:
        ground = [[0, 0, 0, 0]]
        objs, kinds = [[8, 0, 1, 0], [9, 0, 2, 0]], ['wall', 'soft']
        if n % 2 == 0 and n < 40:             # even levels: reach the exit
            objs.append([5, 0, 3, 0]), kinds.append('exit')
        if n in CARDS:                        # card block (type 7) looks like a soft block
            objs.append([7, 0, 2, 0]), kinds.append('card')
    grid = {}
    for y in range(H):
        for x in range(W):
            if x in (0, W - 1) or y in (0, H - 1) or (x % 2 == 0 and y % 2 == 0):
                grid[x, y] = 'wall'
    if 'soft' in kinds:
        free = KEEP_FREE | set(monsters(n) if n > 1 else []) | {EXIT}
        if n == 1:                            # tutorial: player stands at (7, 5)
            free |= {(x, y) for x in range(4, 11) for y in range(3, 8)}
        seed = n * 7919
        for y in range(1, H - 1):
            for x in range(1, W - 1):
                seed = (seed * 1103515245 + 12345) % 2 ** 31
                if (x, y) not in grid and (x, y) not in free and seed % 100 < 25 + n % 15:
                    grid[x, y] = 'soft'
        if 'exit' in kinds:
            grid.update({EXIT: 'exit', EXIT_GUARDS[0]: 'soft', EXIT_GUARDS[1]: 'soft'})
        if 'card' in kinds:
            grid[CARD_CELL] = 'card'
    cells1 = [kinds.index(grid[x, y]) if (x, y) in grid else -1 for y in range(H) for x in range(W)]
    cells0 = [0 if ground else -1] * (W * H)
    return b([W, H]) + layer(ground, cells0) + layer(objs, cells1)


write('map_pdat', b'\0' + pack_slots([level_map(n) for n in range(1, 41)], PD))

# ---------------------------------------------------------------- map_edat
def stage(n):                                 # records: type 14 + kind; spawns in free cells
    spawns = monsters(n)
    if n == 40:                               # hidden level 120: one boss of kind 12
        kinds = [12]
    elif n >= 4 and ED[n - 1] - ED[n - 2] >= 19 + 3 * len(spawns):
        kinds = [0, 4]                        # the last monster is a kind-4 chaser
    else:
        kinds = [0]
    rows = [0] * (len(spawns) - 1) + [len(kinds) - 1]
    return (bytes(6) + b([len(kinds)] + [14 + k for k in kinds] + [0] * 3 * len(kinds))
            + struct.pack('>i', len(spawns)) + b''.join(b([r, x, y]) for r, (x, y) in zip(rows, spawns)))


write('map_edat', b'\0' + pack_slots([stage(n) for n in range(2, 41)], ED))

# ---------------------------------------------------------------- stand-alone PNGs
for name, w, h, c in ([('60/00.png', 100, 12, (200, 200, 200)), ('60/01.png', 100, 12, (220, 40, 40)),
                       ('new.png', 120, 80, (60, 60, 140))]
                      + [('logo%d.png' % i, 120, 60, colour(300 + i)) for i in range(3)]
                      + [('new%d.png' % i, 180, 120, colour(310 + i)) for i in range(5)]
                      + [('%d.png' % i, 200, 40, colour(320 + i)) for i in range(7)]):
    write(name, png(w, h, [c]))
