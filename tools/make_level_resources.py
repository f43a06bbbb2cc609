#!/usr/bin/env python3
"""Writes the level resources of the game into src/main/resources.

Placeholders only: every image is made of flat-coloured rectangles and every sprite frame is a
few flat rectangles cut from its image. Written here:
  /a.bin                    sprite tables (format at the top of Sprite.java)
  /iN                       sprite, tile and cell images (the container around an indexed PNG)
  /lK.bin                   map K = levelIndex >> 1: cell layer (drawn on top) and tile layer
  /lK_hel_objs.bin          objects of the even level 2K (one aiming unit and its targets)
  /lK_team_objs.bin         objects of the odd level 2K+1 (squad of three and what it faces)
  /lKpath.bin               region graph that walking uses
  /l0mask.bin /l0col.bin    collision masks and tile attributes, levels 0-5
  /l1mask.bin /l1col.bin    the same for levels 6-11
Every file is the container Game.loadResource reads: u32 little-endian length, then the payload.
Run from anywhere: python3 tools/make_level_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
D8 = [(0, -1), (1, -1), (1, 0), (1, 1), (0, 1), (-1, 1), (-1, 0), (-1, -1)]  # Game.dirOffsets8


def write(name, payload):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(struct.pack("<I", len(payload)) + payload)


# ---------------------------------------------------------------------------------------------
# Images: indexed PNGs filled with flat rectangles.

def chunk(kind, body):
    return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))


def png(width, height, rects, background=None, alternate=None):
    """rects: (x, y, w, h, rgb) drawn in order over the background (None = transparent).
    alternate maps each colour to its levels 6-11 colour: the image then gets exactly 20 palette
    entries and, right after PLTE, a private chunk holding the alternate PLTE body and its CRC,
    so that payload bytes 113..176 can be copied over 41..104 (Game.loadImage, slot 11)."""
    colours = [background or (0, 0, 0)]
    pixels = [[0] * width for _ in range(height)]
    for x, y, w, h, rgb in rects:
        if rgb not in colours:
            colours.append(rgb)
        for row in pixels[y:y + h]:
            row[x:x + w] = [colours.index(rgb)] * len(row[x:x + w])
    if alternate:
        assert len(colours) <= 20
        colours += [(128, 128, 128)] * (20 - len(colours))
    plte = bytes(c for rgb in colours for c in rgb)
    out = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
           + chunk(b"PLTE", plte))
    if alternate:
        alt = bytes(c for rgb in colours for c in alternate.get(rgb, rgb))
        out += chunk(b"paLt", alt + struct.pack(">I", zlib.crc32(b"PLTE" + alt)))
        assert out[33:41] == b"\0\0\0\x3cPLTE" and out[105:113] == b"\0\0\0\x40paLt"
    if background is None:
        out += chunk(b"tRNS", b"\0")
    raw = b"".join(b"\0" + bytes(row) for row in pixels)
    return out + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")


def blocks(*sizes_colours):
    """Lays flat blocks (w, h, rgb) left to right; returns the rects, the image size and the x of
    each block."""
    rects, xs, x = [], [], 0
    for w, h, rgb in sizes_colours:
        rects.append((x, 0, w, h, rgb))
        xs.append(x)
        x += w
    return rects, x, max(h for _, h, _ in sizes_colours), xs


IMAGES = {}  # image slot -> (width, height), to check the parts cut from it


def image(slot, rects, width, height, alternate=None, transparent=False):
    IMAGES[slot] = (width, height)
    write("i%d" % (slot + 1), png(width, height, rects, None if transparent else rects[0][4], alternate))


# ---------------------------------------------------------------------------------------------
# Sprite records for /a.bin. A frame is ((anchorX, anchorY), [(part, dx, dy), ...]) in any
# coordinates; it is shifted so that its box is the bounding box of its parts.

def record(slots, parts, frames, anims):
    """The record of one sprite type whose parts are cut from the images in slots."""
    assert all(x + w <= IMAGES[i][0] and y + h <= IMAGES[i][1] for i in slots for x, y, w, h in parts)
    out = bytes([len(parts)]) + b"".join(struct.pack("<HHBB", *p) for p in parts)
    out += bytes([len(frames)])
    boxes = []
    for (ax, ay), placed in frames:
        x0 = min(dx for _, dx, _ in placed)
        y0 = min(dy for _, _, dy in placed)
        w = max(dx + parts[p][2] for p, dx, _ in placed) - x0
        h = max(dy + parts[p][3] for p, _, dy in placed) - y0
        boxes.append((ax - x0, ay - y0, w, h))
        out += bytes([ax - x0, ay - y0, w, h, len(placed)])
        out += b"".join(bytes([p, dx - x0, dy - y0]) for p, dx, dy in placed)
    out += bytes([len(anims)])
    for steps in anims:
        assert steps and all(0 <= f < len(frames) and d >= 1 for f, d in steps)
        out += bytes([len(steps)]) + b"".join(bytes(s) for s in steps)
    return out, boxes, anims


def walker(bw, bh, s, head):
    """Parts and 32 frames of a standing figure: a body (part 0, the hit part), a facing mark
    (part 1), an action mark (part 2) and a crouched body (part 3). Frames 0-7 stand facing
    direction d, 8-15 stride (mark pushed out), 16-23 act, 24-31 crouch."""
    parts = [(0, 0, bw, bh), (bw, 0, s, s), (bw + s, 0, s, s), (0, 0, bw, bh // 2)]
    low, r = bh - bh // 2, bw // 2 - s // 2 - 1

    def mark(d, push=0):
        return bw // 2 + D8[d][0] * (r + push) - s // 2, head + D8[d][1] * (r + push) - s // 2
    anchor = (bw // 2, bh - 2)
    frames = [(anchor, [(0, 0, 0), (1,) + mark(d)]) for d in range(8)]
    frames += [(anchor, [(0, 0, 0), (1,) + mark(d, 2)]) for d in range(8)]
    frames += [(anchor, [(0, 0, 0), (2,) + mark(d)]) for d in range(8)]
    frames += [(anchor, [(3, 0, low), (1, mark(d)[0], mark(d)[1] + low)]) for d in range(8)]
    return parts, frames


def centred(part, w, h):
    return ((w // 2, h // 2), [(part, 0, 0)])


SQUAD_COLOURS = [(60, 170, 60), (60, 110, 200), (225, 225, 225)]
SQUAD_IMAGES = [6, 13, 14]      # /i7 /i14 /i15, one per squad member, same layout
SPRITES = {}                   # type -> (record bytes, frame boxes, animations)


def make_sprites():
    # Type 0: squad (kind 0, variants 0-2). Unit.setState: shift (0/24/48) + state*8 + direction
    # for idle 0, walk 1, fire 2; Game: climb 64+side, melee 68+direction (+8 variant 1, +16
    # variant 2). Every animation has two steps (aiming and Unit.drawLink read step 1).
    for slot, rgb in zip(SQUAD_IMAGES, SQUAD_COLOURS):
        rects, w, h, _ = blocks((14, 30, rgb), (4, 4, (30, 30, 30)), (4, 4, (250, 220, 40)))
        image(slot, rects, w, h)
    parts, frames = walker(14, 30, 4, 8)
    anims = []
    for a in range(92):
        d = a % 8
        if a >= 68:
            anims.append([(16 + d, 3), (d, 3), (16 + d, 3)])
        elif a >= 64:
            side = [0, 2, 4, 6][a - 64]
            anims.append([(16 + side, 4), (side, 4)])
        else:
            anims.append([[(d, 8), (d, 8)], [(d, 4), (8 + d, 4)], [(16 + d, 2), (d, 2)]][(a % 24) // 8])
    SPRITES[0] = record(SQUAD_IMAGES, parts, frames, anims)

    # Type 1: aiming unit (kind 0 variant 3). Game.aimAtCursor sets dirFrameOffset[saved] + aim
    # direction: animations 0-36; animation a shows the gun mark toward direction a % 8.
    rects, w, h, _ = blocks((30, 18, (80, 90, 100)), (6, 6, (200, 60, 40)))
    image(8, rects, w, h)
    parts = [(0, 0, 30, 18), (30, 0, 6, 6)]
    frames = [((15, 9), [(0, 0, 0), (1, 12 + D8[d][0] * 11, 6 + D8[d][1] * 5)]) for d in range(8)]
    SPRITES[1] = record([8], parts, frames, [[(a % 8, 3), (a % 8, 3)] for a in range(37)])

    # Type 2: cursor poses 0-8 (walk, unreachable, melee, fire, fire 2, grenade, climb, heal,
    # pick up) as hollow squares of one colour each; 9 and 10 are the objective markers Battle
    # adds over an object (anchored at their top, Unit puts them above the object).
    colours = [(60, 220, 60), (220, 40, 40), (255, 140, 0), (255, 230, 0), (255, 170, 60),
               (200, 80, 220), (0, 220, 220), (255, 255, 255), (60, 140, 255), (255, 60, 200),
               (255, 255, 0)]
    rects, w, h, xs = blocks(*[(15, 15, c) for c in colours])
    image(7, rects, w, h)
    parts = []
    for x in xs:
        parts += [(x, 0, 15, 2), (x, 0, 2, 15), (x, 0, 3, 3), (x, 0, 7, 7)]
    frames = [((7, 7), [(4 * p, 0, 0), (4 * p, 0, 13), (4 * p + 1, 0, 0), (4 * p + 1, 13, 0),
                        (4 * p + 2, 6, 6)]) for p in range(9)]
    frames += [((3, 0), [(4 * p + 3, 0, 0)]) for p in (9, 10)]
    SPRITES[2] = record([7], parts, frames, [[(p, 8), (p, 8)] for p in range(11)])

    # Type 3 (levels 0-5) and 16 (6-11, same record): kind-3 objects and the smoke puffs.
    # Kind 3: 0 barrel, 2 building (initial animations), 1 and 3 wreck (Unit sets them directly,
    # keeping the step, so all four have three steps). 80-82: smoke after a kind-2 death.
    for slot, smoke in ((17, (150, 150, 150)), (31, (190, 180, 160))):
        rects, w, h, xs = blocks((12, 16, (150, 60, 40)), (30, 24, (200, 170, 120)), (16, 6, (70, 60, 50)),
                                 (24, 24, smoke), (24, 24, (100, 100, 100)), (24, 24, (60, 60, 60)))
        image(slot, rects, w, h)
    parts = [(0, 0, 12, 16), (12, 0, 30, 24), (42, 0, 16, 6)]
    for x in xs[3:]:
        parts += [(x, 0, 24, 24), (x, 0, 16, 16), (x, 0, 8, 8)]
    frames = [((6, 14), [(0, 0, 0)]), ((15, 21), [(1, 0, 0)]), ((8, 5), [(2, 0, 0)])]
    frames += [centred(p, parts[p][2], parts[p][3]) for p in range(3, 12)]
    anims = [[(0, 8)] * 3, [(2, 6)] * 3, [(1, 8)] * 3, [(2, 6)] * 3] + [[(0, 8)] * 3] * 76
    anims += [[(3 + 3 * c, 4), (4 + 3 * c, 4), (5 + 3 * c, 4)] for c in range(3)]
    SPRITES[3] = SPRITES[16] = record([17, 31], parts, frames, anims)

    # Type 4: enemy soldiers (kind 2), image /i12 with the palette block. Unit.setState for kind
    # 2: baseFrame (0, 40 or 64) + direction + 0 idle, 8 walk, 16 attack (8 when baseFrame is 64),
    # 24 hidden (state 6), 32 rising (states 7, 8): animations 0-103.
    alt = {(110, 120, 60): (225, 225, 230), (40, 40, 20): (70, 70, 90), (255, 120, 0): (255, 40, 40)}
    rects, w, h, _ = blocks((14, 30, (110, 120, 60)), (4, 4, (40, 40, 20)), (4, 4, (255, 120, 0)))
    image(11, rects, w, h, alternate=alt)
    parts, frames = walker(14, 30, 4, 8)
    anims = []
    for a in range(104):
        group, d = (a - (64 if a >= 64 else 40 if a >= 40 else 0)) // 8, a % 8
        if group == 1 and a >= 64:
            group = 2
        anims.append([[(d, 8), (d, 8)], [(d, 4), (8 + d, 4)], [(16 + d, 3), (d, 3)],
                      [(24 + d, 8), (24 + d, 8)], [(d, 4), (24 + d, 4)]][group])
    SPRITES[4] = record([11], parts, frames, anims)

    # Type 5: turret (kind 1). Animation 0 (and 9) turns: step d faces direction d; 1-8 (and
    # 10-17) fire toward direction a-1. The base is each frame's last part (health bar height).
    rects, w, h, _ = blocks((30, 24, (100, 100, 90)), (6, 6, (230, 200, 40)), (8, 8, (255, 255, 200)))
    image(12, rects, w, h)
    parts = [(0, 0, 30, 24), (30, 0, 6, 6), (36, 0, 8, 8)]
    frames = [((21, 28), [(1, 18 + D8[d][0] * 18, 15 + D8[d][1] * 15), (0, 6, 6)]) for d in range(8)]
    frames += [((21, 28), [(2, 17 + D8[d][0] * 18, 14 + D8[d][1] * 15), (0, 6, 6)]) for d in range(8)]
    turn = [(d, 3) for d in range(8)]
    fire = [[(8 + d, 3), (d, 3)] for d in range(8)]
    SPRITES[5] = record([12], parts, frames, [turn] + fire + [turn] + fire)

    # Type 6: mine (kind 2 variant 3), shown only while the squad's variant 2 is selected.
    image(18, [(0, 0, 12, 6, (200, 40, 40))], 12, 6)
    SPRITES[6] = record([18], [(0, 0, 12, 6)], [centred(0, 12, 6)], [[(0, 8), (0, 8)]])

    # Type 7: pick-up (kind 4 variant 1): 1 waits (loops), 0 is taken (Game steps back one).
    image(15, [(0, 0, 12, 10, (240, 200, 0))], 12, 10)
    parts = [(0, 0, 12, 10), (0, 0, 8, 6), (0, 0, 4, 3)]
    frames = [((6, 8), [(0, 0, 0)]), ((6, 8), [(1, 2, 4)]), ((6, 8), [(2, 4, 7)])]
    SPRITES[7] = record([15], parts, frames, [[(0, 4), (1, 4), (2, 4)], [(0, 8), (0, 8)]])

    # Type 8: fuel tank (kind 5 variant 2): blows up when shot at.
    image(16, [(0, 0, 18, 22, (180, 60, 30))], 18, 22)
    SPRITES[8] = record([16], [(0, 0, 18, 22)], [((9, 20), [(0, 0, 0)])], [[(0, 8), (0, 8)]])

    # Type 12: effects (Game.createLevelUnits, Unit.spawnEffect): 0 explosion (one-shot; its
    # first step's duration times the blasts of a grenade), 1 smoke and 3 fire over damaged
    # units (loop), 2 unused, 4 muzzle flash of the aiming unit and 5 hit spark (one-shot).
    rects, w, h, xs = blocks((30, 30, (255, 140, 0)), (12, 12, (120, 120, 120)), (12, 12, (220, 40, 20)),
                             (6, 6, (255, 240, 80)), (6, 6, (255, 255, 255)), (8, 8, (80, 80, 220)))
    image(23, rects, w, h)
    parts = [(0, 0, 30, 30), (0, 0, 20, 20), (0, 0, 10, 10), (30, 0, 12, 12), (30, 0, 8, 8),
             (42, 0, 12, 12), (42, 0, 8, 8), (54, 0, 6, 6), (54, 0, 3, 3), (60, 0, 6, 6), (66, 0, 8, 8)]
    frames = [centred(p, parts[p][2], parts[p][3]) for p in range(len(parts))]
    SPRITES[12] = record([23], parts, frames, [[(0, 4), (1, 3), (2, 3)], [(3, 6), (4, 6)], [(10, 8), (10, 8)],
                                         [(5, 3), (6, 3)], [(9, 2), (7, 2)], [(7, 2), (8, 2)]])

    # Type 13: grenade in flight (effect 29): five one-tick steps; Game moves it back 120x160
    # on step 0 and forward 30x40 on each later step.
    image(26, [(0, 0, 6, 6, (40, 40, 40))], 6, 6)
    SPRITES[13] = record([26], [(0, 0, 6, 6)], [centred(0, 6, 6)], [[(0, 1)] * 5])

    # Type 14: drifting cloud over even levels.
    image(27, [(0, 0, 36, 14, (230, 230, 235))], 36, 14)
    SPRITES[14] = record([27], [(0, 0, 36, 14)], [centred(0, 36, 14)], [[(0, 8), (0, 8)]])

    # Type 18: a squad member falls (effects 26-28, one-shot), animation = variant.
    rects, w, h, xs = blocks(*[(16, 16, c) for c in SQUAD_COLOURS])
    image(36, rects, w, h)
    parts = [(x, 0, s, s) for x in xs for s in (16, 10, 4)]
    frames = [centred(p, parts[p][2], parts[p][2]) for p in range(9)]
    SPRITES[18] = record([36], parts, frames, [[(3 * v, 5), (3 * v + 1, 5), (3 * v + 2, 5)] for v in range(3)])

    # Type 19: rank icon (stars 0-6; list animations 0-6, tally 7-13); anchors 0.
    image(37, [(0, 0, 5, 5, (250, 210, 0)), (5, 0, 5, 5, (120, 120, 120))], 10, 5)
    frames = [((0, 0), [(1, 0, 0)])] + [((0, 0), [(0, 6 * i, 0) for i in range(n)]) for n in range(1, 7)]
    SPRITES[19] = record([37], [(0, 0, 5, 5), (5, 0, 5, 5)], frames, [[(a % 7, 8), (a % 7, 8)] for a in range(14)])

    # Type 20: HUD portraits: animation = squad slot (0-2), slot + 3 when dead.
    rects, w, h, xs = blocks(*[(18, 40, c) for c in SQUAD_COLOURS + [(70, 70, 70)]])
    image(24, rects, w, h)
    parts = [(x, 0, 18, 40) for x in xs]
    SPRITES[20] = record([24], parts, [((0, 0), [(p, 0, 0)]) for p in range(4)],
                         [[(min(a, 3), 8), (min(a, 3), 8)] for a in range(6)])

    count = max(SPRITES) + 1
    payload = bytearray(struct.pack("<H", count) + b"\0" * 4 * count)
    placed = {}
    for t in sorted(SPRITES):
        rec = SPRITES[t][0]
        if rec not in placed:
            placed[rec] = len(payload)
            payload += rec
        struct.pack_into("<I", payload, 2 + 4 * t, placed[rec])
    write("a.bin", bytes(payload))


# ---------------------------------------------------------------------------------------------
# Tiles. Layer 2 (ground and collision) ids 0-7 from a 4x2 sheet of 15-px tiles; layer 1 (drawn
# over the units) ids 0-3 from a 2x2 sheet. Attribute byte: category << 5 | subtype, where
# subtype 0 is open, 1 solid and n >= 2 uses mask n-2. Category 1 stops shots (walls), 2 stops
# only shots at hidden (state 6) units and their own fire (low walls); water is category 0.

GRASS, FLOOR, WALL, LOW, WATER, PILLAR, HALF_LEFT, HALF_TOP = range(8)
ATTRIBUTES = [0x00, 0x00, 0x21, 0x41, 0x01, 0x24, 0x22, 0x23]
MASKS = [[0xFF00] * 15,                                 # 0: left 8 columns
         [0xFFFE] * 8 + [0] * 7,                        # 1: top 8 rows
         [0] * 4 + [0x0FE0] * 7 + [0] * 4]              # 2: a 7x7 post in the middle
CANOPY, ROOF, AWNING, NET = range(4)


def tile_sheets():
    for slot, cell_slot, c in ((3, 10, [(88, 140, 60), (150, 140, 110), (90, 80, 70), (140, 110, 60),
                                        (50, 90, 160), (40, 90, 40), (120, 60, 50), (100, 100, 110), (70, 80, 50)]),
                               (29, 30, [(205, 190, 140), (170, 160, 140), (110, 100, 90), (160, 120, 80),
                                         (60, 120, 150), (150, 140, 90), (130, 70, 60), (120, 120, 130), (110, 100, 70)])):
        ground, floor, wall, low, water = c[:5]
        image(slot, [(0, 0, 15, 15, ground), (15, 0, 15, 15, floor), (30, 0, 15, 15, wall),
                     (45, 0, 15, 15, low), (0, 15, 15, 15, water), (15, 15, 15, 15, ground),
                     (19, 19, 7, 7, wall), (30, 15, 8, 15, wall), (38, 15, 7, 15, floor),
                     (45, 15, 15, 8, wall), (45, 23, 15, 7, floor)], 60, 30)
        image(cell_slot, [(0, 0, 15, 15, c[5]), (15, 0, 15, 15, c[6]), (0, 15, 15, 15, c[7]),
                          (15, 15, 15, 15, c[8])], 30, 30)
    for name in ("l0", "l1"):
        write(name + "col.bin", bytes(ATTRIBUTES))
        write(name + "mask.bin", bytes([len(MASKS)]) + b"".join(struct.pack(">H", row) for m in MASKS for row in m))


# ---------------------------------------------------------------------------------------------
# Maps. Each map is a grid of rooms: full walls at the x of vx and the y of hy, a 3-tile door in
# the middle of every shared wall (unless skipped), and a few obstacles and canopies per map.
# Each room is a region of the path graph; its nodes are the doors, a 2-tile grid of open tile
# centres, and whatever more the nearest-node search needs.

MAPS = [
    # W, H, vx, hy, skipped doors (room pairs), obstacles (tile, x, y, w, h), canopies (cell, x, y, w, h)
    (26, 32, [13], [11, 21], [(2, 3)],
     [(WATER, 2, 2, 3, 2), (PILLAR, 22, 13, 1, 1), (PILLAR, 22, 18, 1, 1), (HALF_TOP, 2, 19, 3, 1),
      (LOW, 22, 28, 1, 2), (WATER, 2, 28, 2, 2)],
     [(CANOPY, 10, 2, 2, 2), (CANOPY, 15, 28, 3, 2), (ROOF, 1, 12, 2, 2)]),
    (36, 24, [12, 24], [12], [(1, 4)],
     [(WATER, 2, 2, 3, 2), (PILLAR, 21, 3, 1, 1), (PILLAR, 21, 8, 1, 1), (HALF_TOP, 26, 21, 3, 1), (HALF_LEFT, 33, 14, 1, 3),
      (LOW, 14, 19, 3, 1), (WATER, 32, 2, 2, 3)],
     [(CANOPY, 7, 19, 2, 2), (CANOPY, 30, 14, 2, 2), (ROOF, 13, 1, 2, 2)]),
    (28, 42, [14], [10, 20, 31], [(2, 4)],
     [(WATER, 2, 2, 3, 2), (PILLAR, 24, 12, 1, 1), (PILLAR, 24, 17, 1, 1), (HALF_TOP, 10, 28, 3, 1),
      (LOW, 15, 39, 3, 1), (WATER, 23, 38, 3, 2)],
     [(CANOPY, 11, 2, 2, 2), (CANOPY, 2, 22, 2, 3), (ROOF, 24, 2, 2, 2)]),
    (38, 34, [13, 26], [11, 22], [(0, 3), (5, 8)],
     [(WATER, 2, 2, 3, 2), (PILLAR, 23, 3, 1, 1), (PILLAR, 23, 8, 1, 1), (HALF_TOP, 2, 19, 3, 1),
      (LOW, 15, 30, 3, 1), (WATER, 28, 30, 2, 2), (PILLAR, 15, 13, 1, 1)],
     [(CANOPY, 10, 2, 2, 2), (CANOPY, 28, 24, 3, 2), (ROOF, 1, 23, 2, 2)]),
    (44, 26, [11, 22, 33], [13], [(1, 5), (2, 3)],
     [(WATER, 2, 2, 3, 2), (PILLAR, 19, 3, 1, 1), (PILLAR, 19, 9, 1, 1), (HALF_TOP, 36, 23, 3, 1),
      (LOW, 24, 22, 3, 1), (WATER, 40, 2, 2, 3), (HALF_TOP, 2, 23, 3, 1), (HALF_LEFT, 5, 7, 1, 3)],
     [(CANOPY, 8, 15, 2, 2), (CANOPY, 30, 2, 2, 2), (ROOF, 40, 22, 2, 2)]),
    (40, 40, [13, 27], [13, 27], [(0, 1), (4, 7), (5, 8)],
     [(WATER, 2, 2, 3, 2), (PILLAR, 24, 3, 1, 1), (PILLAR, 24, 9, 1, 1), (HALF_TOP, 2, 36, 3, 1),
      (LOW, 15, 36, 3, 1), (WATER, 29, 35, 3, 3), (PILLAR, 16, 16, 1, 1), (PILLAR, 23, 23, 1, 1)],
     [(CANOPY, 10, 2, 2, 2), (CANOPY, 28, 15, 2, 2), (ROOF, 1, 29, 2, 2), (NET, 36, 2, 2, 2)]),
]


class Map:
    def __init__(self, spec):
        self.w, self.h, vx, hy, skip, obstacles, canopies = spec
        self.xs, self.ys = [0] + vx + [self.w - 1], [0] + hy + [self.h - 1]
        self.cols = len(self.xs) - 1
        self.tiles = [WALL] * (self.w * self.h)
        self.cells = [255] * (self.w * self.h)
        self.rooms = []                             # interior (c0, r0, c1, r1), inclusive
        for j in range(len(self.ys) - 1):
            for i in range(self.cols):
                room = (self.xs[i] + 1, self.ys[j] + 1, self.xs[i + 1] - 1, self.ys[j + 1] - 1)
                self.rooms.append(room)
                self.fill(GRASS if (i + j) % 2 == 0 else FLOOR, room[0], room[1], room[2] - room[0] + 1, room[3] - room[1] + 1)
        self.doors = []                             # (room a, room b, x, y) door centre in pixels
        for a, (c0, r0, c1, r1) in enumerate(self.rooms):
            for b, dx, dy in ((a + 1, 1, 0), (a + self.cols, 0, 1)):
                if (dx and (a + 1) % self.cols == 0) or b >= len(self.rooms) or (a, b) in skip:
                    continue
                x, y = (c1 + 1, (r0 + r1) // 2) if dx else ((c0 + c1) // 2, r1 + 1)
                self.fill(FLOOR, x - dy, y - dx, 1 + 2 * dy, 1 + 2 * dx)
                self.doors.append((a, b, x * 15 + 7, y * 15 + 7))
        for t, x, y, w, h in obstacles:
            self.fill(t, x, y, w, h)
        for c, x, y, w, h in canopies:
            for yy in range(y, y + h):
                self.cells[yy * self.w + x:yy * self.w + x + w] = [c] * w

    def fill(self, t, x, y, w, h):
        for yy in range(y, y + h):
            self.tiles[yy * self.w + x:yy * self.w + x + w] = [t] * w

    def centre(self, r):
        c0, r0, c1, r1 = self.rooms[r]
        return (c0 + c1 + 1) * 15 // 2, (r0 + r1 + 1) * 15 // 2

    def open_at(self, x, y):
        return ATTRIBUTES[self.tiles[(y // 15) * self.w + x // 15]] & 31 == 0

    def blocked(self, x, y):
        """Battle.isBlockedAt."""
        sub = ATTRIBUTES[self.tiles[(y // 15) * self.w + x // 15]] & 31
        return sub if sub < 2 else MASKS[sub - 2][y % 15] >> (15 - x % 15) & 1

    def trace(self, i, j, k, l):
        """Battle.traceLine in mode 0: True when no blocked pixel lies after (i, j) up to (k, l)."""
        sy, sx = (1, 1)
        dy, dx = l - j, k - i
        if dx < 0:
            dx, sx = -dx, -1
        if dy < 0:
            dy, sy = -dy, -1
        ex, ey = dx << 1, dy << 1
        if ex > ey:
            err = ey - (ex >> 1)
            while i != k:
                if err >= 0:
                    j, err = j + sy, err - ex
                i, err = i + sx, err + ey
                if self.blocked(i, j):
                    return False
        else:
            err = ex - (ey >> 1)
            while j != l:
                if err >= 0:
                    i, err = i + sx, err - ey
                j, err = j + sy, err + ex
                if self.blocked(i, j):
                    return False
        return True

    def clear(self, a, b, boxes=()):
        """Both directions clear of terrain, and the segment misses every box (grown by 3 px)."""
        return self.trace(*a, *b) and self.trace(*b, *a) and not any(hits(a, b, box) for box in boxes)

    def payload(self):
        head = bytes([0, self.w, self.h, 0, 0])
        return head + bytes(self.cells) + head[1:] + bytes(self.tiles)


def hits(a, b, box):
    """Segment a-b meets the box (x0, y0, x1, y1) grown by 3 px (Liang-Barsky)."""
    (x, y), (x2, y2) = a, b
    lo, hi = 0.0, 1.0
    for p, q in ((x - x2, x - box[0] + 3), (x2 - x, box[2] + 3 - x), (y - y2, y - box[1] + 3), (y2 - y, box[3] + 3 - y)):
        if p == 0:
            if q < 0:
                return False
        elif p < 0:
            lo = max(lo, q / p)
        else:
            hi = min(hi, q / p)
    return lo <= hi


def path_graph(m, boxes):
    """Regions = rooms (bounds include the walls around them, so door tiles lie in both).
    Returns the /lKpath.bin payload."""
    n = len(m.rooms)
    bounds = [(m.xs[i % m.cols] * 15, m.xs[i % m.cols + 1] * 15 + 14, m.ys[i // m.cols] * 15,
               m.ys[i // m.cols + 1] * 15 + 14) for i in range(n)]
    nodes = [[] for _ in range(n)]
    for a, b, x, y in m.doors:
        nodes[a].append((x, y))
        nodes[b].append((x, y))
    for r, (c0, r0, c1, r1) in enumerate(m.rooms):
        for ty in sorted(set(range(r0, r1, 2)) | {r1}):
            for tx in sorted(set(range(c0, c1, 2)) | {c1}):
                p = (tx * 15 + 7, ty * 15 + 7)
                if m.open_at(*p) and not any(hits(p, p, box) for box in boxes):
                    nodes[r].append(p)

    def nearest(p):
        """Battle.findNearestNode: up to five nearest nodes of the regions holding p."""
        tried = []
        for _ in range(5):
            best = None
            for r in range(n):
                x0, x1, y0, y1 = bounds[r]
                if x0 <= p[0] <= x1 and y0 <= p[1] <= y1:
                    for k, q in enumerate(nodes[r]):
                        d = (q[0] - p[0]) ** 2 + (q[1] - p[1]) ** 2
                        if (best is None or d < best[0]) and (r, k) not in tried:
                            best = (d, r, k)
            if best is None:
                return None
            if m.clear(p, nodes[best[1]][best[2]], boxes):
                return best[1:]
            tried.append(best[1:])
        return None

    # Every open tile centre must find a node; where it does not, it becomes one.
    changed = True
    while changed:
        changed = False
        for r, (c0, r0, c1, r1) in enumerate(m.rooms):
            for ty in range(r0, r1 + 1):
                for tx in range(c0, c1 + 1):
                    p = (tx * 15 + 7, ty * 15 + 7)
                    if m.open_at(*p) and not any(hits(p, p, box) for box in boxes) and nearest(p) is None:
                        nodes[r].append(p)
                        changed = True

    # Next node inside each region: shortest routes over the node pairs that see each other.
    links = []
    for r in range(n):
        c = len(nodes[r])
        dist = [[0 if a == b else (((nodes[r][a][0] - nodes[r][b][0]) ** 2 + (nodes[r][a][1] - nodes[r][b][1]) ** 2) ** 0.5
                                   if m.clear(nodes[r][a], nodes[r][b], boxes) else 1e9) for b in range(c)] for a in range(c)]
        nxt = [[b for b in range(c)] for _ in range(c)]
        for k in range(c):
            for a in range(c):
                for b in range(c):
                    if dist[a][k] + dist[k][b] < dist[a][b] - 1e-6:
                        dist[a][b], nxt[a][b] = dist[a][k] + dist[k][b], nxt[a][k]
        assert all(d < 1e9 for row in dist for d in row), "region %d is split" % r
        links.append(bytes(255 if a == b else nxt[a][b] for a in range(c) for b in range(c)))

    # Between regions: the door nodes, and the next region by breadth-first search.
    pair, adjacent = [[(0, 0)] * n for _ in range(n)], [[] for _ in range(n)]
    for a, b, x, y in m.doors:
        pair[a][b] = (nodes[a].index((x, y)), nodes[b].index((x, y)))
        pair[b][a] = (nodes[b].index((x, y)), nodes[a].index((x, y)))
        adjacent[a].append(b)
        adjacent[b].append(a)
    nxt = [[255] * n for _ in range(n)]
    for goal in range(n):
        nxt[goal][goal], todo = goal, [goal]
        for r in todo:
            for s in adjacent[r]:
                if nxt[s][goal] == 255:
                    nxt[s][goal] = r
                    todo.append(s)
    assert all(v != 255 for row in nxt for v in row), "rooms not connected"
    out = bytes([n]) + bytes(v for a in range(n) for b in range(n) for v in pair[a][b])
    out += bytes(nxt[a][b] for a in range(n) for b in range(n))
    for r in range(n):
        assert len(nodes[r]) < 128
        out += bytes([len(nodes[r])]) + struct.pack("<4H", *bounds[r])
        out += b"".join(struct.pack("<2H", *p) for p in nodes[r]) + links[r]
    return out


# ---------------------------------------------------------------------------------------------
# Objects. Record (Unit(byte[], int[], short)): x, y (u16), animation, kind, variant, sprite
# type, image slot, [attack delay: kind 2 variant 2 only], flags, waypoint count, waypoints.
# Flags (Game.countUnit): low 3 bits 1-6 objective (2-6 also get a marker), 0x10 guard, 0x20
# must survive, 0x40 boss (needs grenades).

def obj(x, y, anim, kind, variant, typ, img, flags=0, route=(), delay=None):
    out = struct.pack("<HHBBBBB", x, y, anim, kind, variant, typ, img)
    if delay is not None:
        out += bytes([delay])
    out += bytes([flags, len(route)]) + b"".join(struct.pack("<HH", *p) for p in route)
    return (kind, variant, typ, anim, x, y, route), out


def squad(x, y, v):
    return obj(x, y, 0, 0, v, 0, SQUAD_IMAGES[v])


def enemy(x, y, v, flags=0, route=()):
    return obj(x, y, [0, 40, 64][v], 2, v, 4, 11, flags, route, 30 if v == 2 else None)


def mine(x, y, flags=0):
    return obj(x, y, 0, 2, 3, 6, 18, flags)


def turret(x, y, v, flags):
    return obj(x, y, 0, 1, v, 5, 12, flags)


def barrel(x, y):
    return obj(x, y, 0, 3, 7, 3, 17)


def building(x, y):
    return obj(x, y, 2, 3, 6, 3, 17, 0x20)


def pickup(x, y, flags):
    return obj(x, y, 1, 4, 1, 7, 15, flags)


def tank(x, y):
    return obj(x, y, 0, 5, 2, 8, 16)


# Rooms with a role in each map's team mission: start, pick-up, mine, boss, patrol, hide-out.
TEAM_ROOMS = [(0, 4, 1, 5, 3, 2), (3, 2, 4, 5, 1, 0), (0, 6, 3, 7, 4, 1),
              (0, 8, 4, 6, 2, 7), (4, 3, 6, 7, 1, 2), (0, 8, 4, 2, 7, 6)]


def team_mission(m, k):
    s, p, mn, b, g1, g2 = (m.centre(r) for r in TEAM_ROOMS[k])
    top = m.rooms[TEAM_ROOMS[k][5]][1]                  # hide-out: first interior row
    m.fill(LOW, g2[0] // 15 - 1, top + 2, 3, 1)         # its cover, two rows below the post
    out = [squad(s[0] + 30, s[1] - 20, 0), squad(s[0] - 35, s[1] + 45, 1), squad(s[0] - 40, s[1] - 20, 2),
           mine(s[0] + 30, s[1] - 20),                         # goes off under member 0 at once
           mine(mn[0] - 35, mn[1] + 10, 2),                    # objective 2: disarm or set off
           pickup(p[0], p[1], 3),                              # objective 3: pick up, do not blow up
           turret(b[0], b[1], 2, 0x40 | 5),                    # objective 5: boss, grenades only
           enemy(p[0] + 40, p[1] + 35, 0, 0x10),
           enemy(g1[0] - 40, g1[1] + 35, 1, 0x10, [(g1[0] - 40, g1[1] + 35), (g1[0] + 20, g1[1] + 35),
                                                   (g1[0] + 20, g1[1] - 5), (g1[0] - 40, g1[1] - 5)]),
           enemy(g2[0], top * 15 + 29, 2, 0x10),                # pops up from behind the cover
           enemy(g2[0] + 45, g2[1] + 35, 0),
           enemy(mn[0] + 45, mn[1] - 20, 0),
           tank(mn[0] + 30, mn[1] - 45),
           barrel(g1[0] - 45, g1[1] - 40),
           building(g1[0] + 40, g1[1] - 35)]
    return out


def ring(m):
    """Rooms around the edge of the grid, clockwise."""
    cols, rows = m.cols, len(m.rooms) // m.cols
    cells = [(i, 0) for i in range(cols)] + [(cols - 1, j) for j in range(1, rows)]
    cells += [(i, rows - 1) for i in range(cols - 2, -1, -1)] + [(0, j) for j in range(rows - 2, 0, -1)]
    return [j * cols + i for i, j in cells]


def hel_mission(m):
    rooms = ring(m)
    n, mid = len(rooms), (m.w * 15 // 2, m.h * 15 // 2)
    route = [m.centre(r) for r in rooms]

    def inner(i, d=55):          # a point of ring room i toward the middle of the map
        x, y = route[i]
        return x + (d if x < mid[0] else -d), y + (d if y < mid[1] else -d)
    x, y = route[n // 2]
    y += 40 if y < mid[1] else -40
    # In the middle ring room, from right to left: building, barrel, tank, turret. Shooting the
    # tank hurts the turret and sets off the barrel, whose blast destroys the building. The unit
    # aims only to the right of its flight (Game.constrainCursor), so the turret sits toward the
    # inside of the clockwise ring.
    return [obj(route[0][0], route[0][1], 0, 0, 3, 1, 8, 0, route),     # flies from waypoint 1 on
            turret(*inner(1), 1, 4), turret(x - 65, y, 0, 4), turret(*inner(n - 1), 1, 4),
            enemy(*inner(2, 30), 0, 0x10), enemy(*inner(n // 2 + 1), 1, 0x10),
            enemy(*inner(0), 0), enemy(*inner(n - 2, 20), 0),
            building(x + 60, y), barrel(x + 20, y), tank(x - 25, y)]


def objects_payload(objs):
    squad_variants = [o[0][1] for o in objs if o[0][0] == 0]
    assert squad_variants in ([0, 1, 2], [3]) and all(o[0][0] == 0 for o in objs[:len(squad_variants)])
    return bytes([len(objs)]) + b"".join(o[1] for o in objs)


def blocking_boxes(objs):
    """Frame boxes of the objects that Battle's path search treats as obstacles (kind 1, kind 3
    other than variant 7, kind 5 other than variant 2), as (x0, y0, x1, y1)."""
    out = []
    for (kind, variant, typ, anim, x, y, _), _ in objs:
        if kind == 1 or (kind == 3 and variant != 7) or (kind == 5 and variant != 2):
            _, boxes, anims = SPRITES[typ]
            ax, ay, w, h = boxes[anims[anim][0][0]]
            out.append((x - ax, y - ay, x - ax + w, y - ay + h))
    return out


def main():
    os.makedirs(OUT, exist_ok=True)
    make_sprites()
    tile_sheets()
    for k, spec in enumerate(MAPS):
        m = Map(spec)
        team = team_mission(m, k)
        for (kind, variant, typ, anim, x, y, route), _ in team:
            assert m.open_at(x, y), (k, kind, variant, x, y)
            for a, b in zip(route, route[1:] + route[:1]):
                assert m.clear(a, b), (k, a, b)
        write("l%d.bin" % k, m.payload())
        write("l%d_team_objs.bin" % k, objects_payload(team))
        hel = hel_mission(m)
        assert all(m.open_at(o[0][4], o[0][5]) for o in hel[1:]), k
        write("l%d_hel_objs.bin" % k, objects_payload(hel))
        write("l%dpath.bin" % k, path_graph(m, blocking_boxes(team)))
    # Images Game shows on even levels besides sprites: the HUD panel of the aiming unit (its
    # transparent border shows the health colour behind it).
    image(9, [(4, 4, 114, 34, (60, 60, 70))], 122, 42, transparent=True)


if __name__ == "__main__":
    main()
