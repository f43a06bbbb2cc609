#!/usr/bin/env python3
"""Writes the start-up and menu resources of the game into src/main/resources.

Placeholders only: flat-colour images, notes-free MIDI tracks, English texts and the menu table.
Every file except /logo.png is wrapped in the container Game.loadResource reads:
u32 little-endian payload length, then the payload.
Run from anywhere: python3 tools/make_menu_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
N = -1  # "none" for ids, targets and back menus


def write(name, data, container=True):
    if container:
        data = struct.pack("<I", len(data)) + data
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(width, height, pixel):
    """pixel(x, y) -> (r, g, b) for an opaque RGB image or (r, g, b, a) for RGBA."""
    alpha = len(pixel(0, 0)) == 4
    rows = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    ihdr = struct.pack(">IIBBBBB", width, height, 8, 6 if alpha else 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def flat(width, height, rgb):
    return png(width, height, lambda x, y: rgb)


def strip(widths, height, rgb):
    """Font strip: each glyph cell filled, its last column left transparent as the letter gap."""
    edges = set()
    x = 0
    for w in widths:
        x += w
        edges.add(x - 1)
    return png(sum(widths), height, lambda x, y: (0, 0, 0, 0) if x in edges else rgb + (255,))


# Glyph order of Game.charIndexMap: 0-9, a-z, then / ! : ? . - ' ê é è ç ö " à , ú ñ â ó ª ¡ í ò ä ü ì ù ¿ ô ß œ á
GLYPHS = "0123456789abcdefghijklmnopqrstuvwxyz/!:?.-'\xea\xe9\xe8\xe7\xf6\"\xe0,\xfa\xf1\xe2\xf3\xaa\xa1\xed\xf2\xe4\xfc\xec\xf9\xbf\xf4\xdf\x9c\xe1"
NARROW = "il!:.',\xa1\xed\xec"


def widths(normal, narrow, mid, wide, other):
    out = []
    for ch in GLYPHS:
        if ch in NARROW:
            out.append(narrow)
        elif ch in "jftr/-\"\xaa":
            out.append(mid)
        elif ch in "mw\xdf\x9c":
            out.append(wide)
        else:
            out.append(normal if ch.isalnum() or ch in "?\xbf" else other)
    return out


SMALL = widths(6, 3, 5, 8, 6)   # font height 10
BIG = widths(9, 4, 7, 12, 9)    # font height 14
TINY = [5] * 10 + [5]           # digits plus the glyph drawn for every other character, height 7

BACKDROP = (42, 58, 74)

# ---- texts: 152 ids of one language (English) ----
T = ["Unused."] * 152
T[0:21] = ["OK", "Back", "Language", "English", "Sound", "On", "Off", "Enable sound?", "Yes", "No",
           "Main menu", "New game", "Continue", "Select mission", "Options", "Help", "Controls",
           "Tutorial", "High scores", "About", "Exit"]
for i in range(12):
    T[21 + i] = "Mission %d" % (i + 1)
T[33:48] = ["Paused", "Resume", "End mission", "Restart mission", "Quit to menu",
            "Do you really want to exit the game?",
            "Quit to the main menu? An unfinished mission has to be played again from the start.",
            "Retry", "Results", "Next", "Enter your name", "Briefing",
            "Start a new campaign? Your saved campaign will be lost.",
            "Campaign complete", "Start"]
T[48:53] = [  # help page, menu 6
    "Lead your squad through twelve missions. The briefing before each mission tells you what to do.",
    "Move the cursor over the map. Its shape shows the order the selected soldier will carry out: "
    "walk, attack, shoot, throw a grenade, climb, heal or pick up.",
    "Each soldier has different skills. Switch between them and use each one where it helps most.",
    "A mission is lost when your whole squad falls, or when someone you must protect is lost.",
    "Finish quickly and keep your soldiers healthy for a higher score. Bring the whole squad home "
    "to earn a star."]
T[53:59] = [  # controls page, menu 11
    "2 4 6 8 or the arrow keys: move the cursor or steer. Hold a key to move faster.",
    "5 or fire: carry out the order shown by the cursor.",
    "0: select the next soldier.",
    "Left or right soft key: pause the game.",
    "Menus: 2 and 8 choose, 5 confirms, the right soft key goes back.",
    "Name entry: 2 and 8 change the letter, 4 and 6 move between letters."]
T[59:63] = ["A tactical squad game.", "Lead your squad through twelve missions.",
            "Code, art and music: the development team.", "Thanks for playing!"]
T[63] = "Back"
T[64] = "Mission failed"
T[65] = "This page is empty."
T[66] = "This page is empty."
T[70] = "Version"
BRIEFINGS = [
    ("Mission 1: first contact.",
     "Enemy forces hold a small outpost ahead. Destroy every marked target.",
     "Take your time to learn the controls. A hint will help you get started."),
    ("Mission 2: the squad.",
     "Lead your soldiers into the valley and destroy the enemy targets.",
     "Each soldier has a different skill. Hints explain them as you go."),
    ("Mission 3: supply line.",
     "The enemy moves supplies through this area. Destroy all marked targets.",
     "Guards patrol the area. Deal with them or slip past them."),
    ("Mission 4: night raid.",
     "Strike the depot under cover of darkness and destroy every target.",
     "Work fast: a quicker finish earns a bigger time bonus."),
    ("Mission 5: clear the area.",
     "Drive the enemy out of the area and destroy the marked targets.",
     "If friendly units are present, keep them alive or the mission fails."),
    ("Mission 6: heavy targets.",
     "Well protected targets block the way forward. Destroy them all.",
     "You carry extra ammunition and grenades. Use them wisely."),
    ("Mission 7: new ground.",
     "The fight moves to a new front. Find and destroy the enemy targets.",
     "Scout ahead carefully before you send in your soldiers."),
    ("Mission 8: the crossing.",
     "Secure the crossing by destroying every marked target.",
     "Keep your soldiers close so they can cover each other."),
    ("Mission 9: stronghold.",
     "The enemy has dug in. Break through and destroy the marked targets.",
     "Heal wounded soldiers before you push on."),
    ("Mission 10: clear the route.",
     "Clear the route of every threat and destroy the marked targets.",
     "If friendly units are present, keep them alive or the mission fails."),
    ("Mission 11: counterattack.",
     "The enemy strikes back. Hold firm and destroy their strike force.",
     "Watch your ammunition and pick up supplies when you find them."),
    ("Mission 12: final assault.",
     "This is the last push. Destroy the enemy command and all that guards it.",
     "You carry extra ammunition and grenades. Good luck, commander."),
]
for i, b in enumerate(BRIEFINGS):
    T[79 + 3 * i:82 + 3 * i] = list(b)
T[115] = "Congratulations! All twelve missions are complete."
T[116] = "Your final score has been added to the high score table."
T[117:121] = ["Structures destroyed", "Enemies defeated", "Obstacles cleared", "Heavy targets"]
T[121] = "Mission complete"
T[122] = "Mission score"
T[123] = "Campaign total"
T[124] = "All targets are done, but enemy guards remain. Defeat them or end the mission now."
T[125:131] = ["Objective done: c0/t0", "Target destroyed: c0/t0", "Structure destroyed: c0/t0",
              "Vehicle destroyed: c0/t0", "Enemy leader down: c0/t0", "Objective secured: c0/t0"]
T[131:146] = [  # tutorial hints of mission 2 (131..144) and mission 1 (145)
    "The selected soldier can walk to the cursor. Press 5 to give the order.",
    "This cursor shows a spot that cannot be reached from here. Try another spot.",
    "Press 0 to select the next soldier of your squad.",
    "Some walls and ledges can be climbed. Only one of your soldiers knows how.",
    "Point the cursor at the wall and press 5 to climb it.",
    "Climbing takes a moment. Watch out for enemies while you wait.",
    "This soldier shoots from far away. Point at an enemy and press 5 to fire.",
    "The soldier is out of view. Move the cursor closer to give an order.",
    "An enemy is in range. Press 5 to fire at it. Ammunition is limited.",
    "Press 5 to pick up the item under the cursor.",
    "Something moves nearby. Keep your soldiers out of its way.",
    "An enemy target is within throwing range. Press 5 to throw a grenade.",
    "A soldier is hurt. Point at him and press 5 to heal him.",
    "A heavy target is near. Grenades work best against it.",
    "Welcome, commander. Use 2 4 6 8 or the arrow keys to move and 5 to act. Destroy every marked target."]
T[146] = "Press 5 to continue."
T[147] = "Press 0 to end the mission now."
T[148] = "Bonus star: the whole squad survived!"
T[149] = "Guards cleared. Targets remain!"
T[150] = "Mission lost: heavy targets remain and no grenades are left to destroy them."

texts = struct.pack("<H", len(T))
for t in T:
    b = t.encode("latin-1")
    texts += struct.pack("<H", len(b)) + b

# ---- menus: (type, title, left key, right key, back, selection, [(text, flag, target, action)]) ----
# flags: 1 plain, 4 toggle, 16 hidden, 17 blank line before (text menus only)
MENUS = [
    (0, 2, 0, N, 5, 0, [(3, 1, 1, 2)]),                                       # 0 language (rebuilt by code)
    (0, 7, 0, N, N, 0, [(8, 1, 2, 3), (9, 1, 2, 3)]),                         # 1 sound question
    (0, 10, 0, N, N, 0, [(11, 1, 16, 12), (12, 16, 17, 6), (13, 1, 3, 0), (14, 1, 5, 0),
                         (15, 1, 6, 0), (16, 1, 11, 0), (18, 1, 4, 0), (19, 1, 7, 0),
                         (20, 1, 9, 0)]),                                     # 2 main menu
    (0, 13, 0, 63, 2, 0, [(21 + i, 1 if i == 0 else 16, 17, 9) for i in range(12)]),  # 3 missions
    (5, 18, 0, 63, 2, 0, [(18, 1, 2, 0)]),                                    # 4 high scores
    (0, 14, 0, 63, 2, 0, [(4, 4, N, 3), (17, 4, N, 4), (2, 1, 0, 0)]),        # 5 options
    (1, 15, N, 63, 2, 0, [(48, 1, N, 0)] + [(t, 17, N, 0) for t in range(49, 53)]),  # 6 help
    (1, 19, N, 63, 2, 0, [(70, 1, N, 0), (59, 17, N, 0), (60, 1, N, 0), (61, 17, N, 0),
                          (62, 17, N, 0)]),                                   # 7 about
    (0, 33, 0, N, N, 0, [(34, 1, N, 10), (35, 16, N, 14), (36, 1, N, 8), (14, 1, 5, 0),
                         (15, 1, 6, 0), (16, 1, 11, 0), (37, 1, 10, 0)]),     # 8 pause
    (2, N, 8, 9, 2, 0, [(38, 1, N, 1)]),                                      # 9 exit?
    (2, N, 8, 9, 8, 0, [(39, 1, 2, 13)]),                                     # 10 quit to main menu?
    (4, 16, N, 63, 2, 0, [(53, 1, N, 0)] + [(t, 17, N, 0) for t in range(54, 59)]),  # 11 controls
    (1, N, N, 63, 2, 0, [(65, 1, N, 0)]),                                     # 12 spare
    (1, N, N, 63, 2, 0, [(66, 1, N, 0)]),                                     # 13 spare
    (0, 64, 0, N, N, 0, [(40, 1, N, 8), (37, 1, 10, 0)]),                     # 14 mission failed
    (6, 41, 0, N, N, 0, [(42, 1, N, 7)]),                                     # 15 score tally
    (3, 43, 0, 63, 2, 0, [(43, 1, 17, 5)]),                                   # 16 name entry
    (1, 44, 47, 63, 2, 0, [(44, 1, N, 11)]),                                  # 17 briefing
    (1, 46, 0, N, N, 0, [(115, 1, 4, 0), (116, 17, 4, 0)]),                   # 18 campaign complete
    (2, N, 8, 9, 2, 0, [(45, 1, 16, 0)]),                                     # 19 new game overwrites?
]
menu = struct.pack("b", len(MENUS))
for kind, title, left, right, back, sel, items in MENUS:
    menu += struct.pack("<BhhhbbB", kind, title, left, right, back, sel, len(items))
    for text, flag, target, action in items:
        menu += struct.pack("<hBbb", text, flag, target, action)

# ---- music: 6 tracks, each a type 0 SMF whose only track event is end-of-track ----
# A silent minute: the end-of-track event comes 11520 ticks (60 s at 120 bpm) after the start.
midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 5) + b"\xda\x00\xff\x2f\x00"
tracks = [midi] * 6
offsets = [sum(len(t) for t in tracks[:i]) for i in range(len(tracks) + 1)]
music = struct.pack("<H", len(offsets)) + b"".join(struct.pack("<I", o) for o in offsets) + b"".join(tracks)

os.makedirs(OUT, exist_ok=True)
write("i1", flat(128, 64, (64, 64, 64)))           # first logo, centred on white
write("logo.png", flat(128, 64, (96, 72, 40)), container=False)  # second logo, plain PNG
write("i3", flat(240, 160, BACKDROP))               # menu backdrop, top piece
for n in range(33, 37):
    write("i%d" % n, flat(240, 40, BACKDROP))       # backdrop pieces 2..5: 160 + 4 * 40 = 320
write("i5", strip(SMALL, 10, (232, 232, 232)))       # small font strip
write("i6", strip(BIG, 14, (240, 192, 64)))          # big font strip
write("i26", strip(TINY, 7, (255, 255, 255)))        # tiny font strip
write("i22", png(6, 10, lambda x, y: (240, 192, 64, 255)))  # arrow (down / list marker)
write("i23", png(6, 10, lambda x, y: (240, 192, 64, 255)))  # arrow (up / list marker)
write("fs", bytes(SMALL))
write("fb", bytes(BIG))
write("fss", bytes(TINY))
write("texts.bin", texts)
write("menu.bin", menu)
write("m", music)
