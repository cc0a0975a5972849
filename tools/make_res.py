#!/usr/bin/env python3
"""Writes the placeholder resources under src/main/resources/res/: the data tables, the map files
and blank PNGs. Run from the project root: python3 tools/make_res.py

Every file is laid out exactly as its reader in the Java code parses it (big-endian
DataInputStream, readUTF strings); the comment on each writer names the reader. The content is
the least that lets each job run; all text is placeholder text.

Walkable content:
  scene 1 (capital, map id 6): hero starts at (100,120); shop NPC number 4 at (140,120);
      inn NPC 7 at (100,80); tavern NPC 6 at (100,172); door at (40,128) to scene 2; door at
      (300,160) to scene 26. On entry story script 0 (a dialog, the party grows to four, task 0
      opens) and script 1 (a member walks, the shop NPC turns, a message) play.
  scene 2 (map 6, column 1): spawn (100,120); door at (40,128) back to scene 1; chest at
      (160,120) with item 5, one at (220,120) with 500 gold; enemy NPC number 51 at (100,200);
      door at (300,128) to scene 62; NPC 8 at (160,60), whose dialog (line 252) starts the
      countdown; cutscene NPC 3 at (220,60).
  scene 26 (snow, map id 7): spawn (100,120); door at (40,128) back to scene 1 (260,150).
  scene 62 (map 6, column 2): spawn (100,120); ending trigger (trap 2/group 12/kind 5) at
      (176,124).
"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "res")


class Out:
    """Big-endian writer matching java.io.DataOutputStream."""
    def __init__(self): self.b = bytearray()
    def byte(self, v): self.b += struct.pack(">b", v); return self
    def short(self, v): self.b += struct.pack(">h", v); return self
    def int(self, v): self.b += struct.pack(">i", v); return self
    def utf(self, s):
        d = s.encode("utf-8")  # BMP text without NUL: same bytes as modified UTF-8
        self.b += struct.pack(">H", len(d)) + d; return self
    def bytes_(self, vs):
        for v in vs: self.byte(v)
        return self
    def shorts(self, vs):
        for v in vs: self.short(v)
        return self
    def ints(self, vs):
        for v in vs: self.int(v)
        return self


written = []


def save(rel, data):
    path = os.path.join(ROOT, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(bytes(data))
    written.append(rel)


# ---------------------------------------------------------------- PNG (always indexed, PLTE)
def png(rel, w, h, colors, pixel=lambda x, y: 0):
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    raw = b"".join(b"\0" + bytes(pixel(x, y) for x in range(w)) for y in range(h))
    plte = b"".join(struct.pack(">I", c)[1:] for c in colors)
    save(rel, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
         + chunk(b"PLTE", plte) + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


GREY = {"logo": 0x303030, "": 0x505050, "mmenu": 0x606060, "record": 0x686868, "gmenu": 0x707070,
        "pk": 0x787878, "magic": 0xc0c0f0, "actor": 0xa0a0a0, "map": 0x406040, "trap": 0xc0a060,
        "capital": 0x405040}
ACTOR = GREY["actor"]        # the palette entry the recolour tables replace
ACTOR_W, ACTOR_H = 24, 32    # actor sprite part: whole image
MAGIC_W, MAGIC_H = 32, 32
# trap sprite sizes: Collision.sizeTable rows 2 and 3 (group 16, the door, has none: 16x32)
TRAP_W = [20, 16, 10, 32, 16, 17, 14, 7, 48, 9, 16, 16, 64, 24, 16, 32, 16, 19, 50, 30]
TRAP_H = [12, 16, 10, 26, 16, 16, 13, 9, 16, 51, 60, 60, 16, 14, 24, 32, 32, 17, 16, 10]


def images():
    def flat(folder, name, w, h):
        png((folder + "/" if folder else "") + name + ".png", w, h, [GREY[folder]])
    for n in ["gameLogo", "soundAsk", "bg"]: flat("logo", n, 240, 320)
    for n in ["logo%d" % i for i in range(6)] + ["logo51", "logo52"]: flat("logo", n, 60, 30)
    # /res/ root (folder index 3 is "")
    sizes = {"logo0": (240, 320), "logo1": (120, 60), "button0": (40, 20), "button1": (40, 20),
             "offMusic0": (160, 40), "offMusic1": (80, 20), "phiz": (60, 20),  # 3 icons
             "anykey0": (240, 320), "anykey1": (120, 30), "anykey2": (120, 30),
             "introduce": (240, 100), "introduce1": (240, 100), "0": (200, 24), "1": (240, 60),
             "press5": (30, 14),  # 2 frames of 15x14
             "gold": (60, 20), "win": (240, 320), "fail": (120, 60),
             "rulaiSkill0": (240, 120), "rulaiSkill1": (240, 120), "rulaiSkill2": (240, 120)}
    for n, (w, h) in sizes.items(): flat("", n, w, h)
    for i in range(3): flat("mmenu", str(i), 120, 60)            # rows /2, /5, /12
    flat("mmenu", "3", 240, 320)  # [3]: the whole screen under the exit dialog and the "more games" page
    for i in range(3): flat("mmenu", "gameLevel%d" % i, 120, 60)  # [2]: 6 rows, 2 halves
    flat("mmenu", "musicSet", 160, 60)
    for i in range(6): flat("record", str(i), 60, 40)            # [0]: 4 rows, [1]: 2 halves
    for i in range(37):                                          # strips /2 /3 /4 /6 /7 /10
        # g0 is the menu and shop page; GameMenu draws its pages inside it (menuWidth/Height);
        # g4 and g30 are cursor marks drawn beside the text they point at
        w, h = {0: (240, 320), 4: (12, 12), 30: (12, 12), 15: (60, 70), 23: (60, 70), 17: (60, 7), 11: (180, 120), 33: (120, 120)}.get(i, (60, 60))
        flat("gmenu", "g%d" % i, w, h)
    for i in range(6): flat("gmenu", "s%d" % i, 60, 20 if i != 4 else 7)
    flat("pk", "colorNum", 60, 60)   # 10 digits x 5 rows
    flat("pk", "valueNum", 40, 5)    # 10 digits of 4x5
    flat("pk", "buf", 48, 12)        # 4 icons of 12x12
    for i in range(11): flat("pk", "fightMenu%d" % i, 120, 30)  # [3],[4]: 6 cells, [6],[7],[9]: halves
    for i in range(1, 11): flat("pk", "pm%d" % i, 240, 200)     # fight backdrop per map id
    for i in range(3): flat("pk", "skillback%d" % i, 240, 64)
    for i in range(29): flat("magic", "mg%d" % i, MAGIC_W, MAGIC_H)
    for i in range(52): flat("actor", "p%d" % i, ACTOR_W, ACTOR_H)  # indexed: p43, enemies recoloured
    for i in range(19): flat("trap", "t%d" % i, TRAP_W[i], TRAP_H[i])
    for i in range(9): flat("capital", "cb0%d" % i, 576, 400)   # 36x25 tiles
    for i in range(9): flat("capital", "ct0%d" % i, 32, 32)
    for i in list(range(3, 10)) + list(range(10, 15)) + list(range(20, 28)): flat("capital", "c%d" % i, 48, 24)
    # tile sheet: frame 0 floor, frame 1 wall, 16x16 each
    for m in MAPS: png("map/map%d.png" % m, 32, 16, [0x406040, 0x202020], lambda x, y: x // 16)


# ---------------------------------------------------------------- scenes
# map id -> its scenes (Camera.findSceneMap: grid row mapId - 1, column = mapCol): scenes 1,
# 2 and 62 are columns 0, 1, 2 of map 6, scene 26 column 0 of map 7; the columns of a map all
# point at its one tile grid in map/<id>.
MAPS = {6: [1, 2, 62], 7: [26]}
N_OFFS = 64  # entries in each offset table of skip (scene id - 1, or map id - 1)

# door record (loadDoorData, Collision.setupDoor): target scene, x, y, w, h, spawn x, spawn y,
# facing, trigger code (0 = always), scene the door is in. Doors of one scene are contiguous.
DOORS = [[2, 40, 128, 16, 32, 100, 120, 3, 0, 1],
         [26, 300, 160, 16, 32, 100, 120, 3, 0, 1],
         [1, 40, 128, 16, 32, 100, 120, 3, 0, 2],
         [62, 300, 128, 16, 32, 100, 120, 3, 0, 2],
         [1, 40, 128, 16, 32, 260, 150, 2, 0, 26]]
# trap record (loadTrapData, new Collision(short[])): trapType, group, whichTrap, x, y, param, path
TRAPS = {2: [[2, 0, 6, 160, 120, 5, -1],         # chest (group 0), item 5
            [2, 0, 6, 220, 120, 500, -1]],       # chest with 500 gold (ids from 150 are gold)
         62: [[2, 12, 5, 176, 124, 0, -1]]}      # map-62 ending trigger
# NPC record (Npc.loadData): number, kind (= actor image), x, y, facing, route (-1 none); kinds
# 9, 10, 23, 25, 26, 28, 29, 36, 40, 48 and 49 walk about (Npc.setState); the kinds here stand
# still
NPCS = {1: [[4, 20, 140, 120, 2, -1],            # NPC 4: dialog, then the item shop
            [7, 21, 100, 80, 1, -1],             # NPC 7: dialog, then the inn
            [6, 22, 100, 172, 0, -1]],           # NPC 6: dialog, then the tavern
        2: [[8, 27, 160, 60, 1, -1],             # NPC 8: dialog line 252, the countdown
            [3, 24, 220, 60, 1, -1],             # NPC 3: dialog, then the cutscene page
            # number > 50: enemy, touching it starts a fight; last, as a party of one stops
            # reading the list at the first enemy (Game.loadSceneResources)
            [51, 41, 100, 200, 0, -1]]}


def blocks(table):
    """Concatenated (int count, shorts) blocks; returns file bytes and per-scene offsets."""
    o = Out().int(0)  # offset 0: the empty block
    offs = [0] * N_OFFS
    for scene, recs in table.items():
        offs[scene - 1] = len(o.b)
        flat = [v for r in recs for v in r]
        o.int(len(flat)).shorts(flat)
    return o.b, offs


def data():
    # door: one block for every level; doors are picked by their scene field (loadDoorData)
    flat = [v for r in DOORS for v in r]
    save("data/door", Out().int(len(flat)).shorts(flat).b)
    trap, trap_offs = blocks(TRAPS)
    save("data/trap", trap)
    npc, npc_offs = blocks(NPCS)
    save("data/npc", npc)

    # skip (loadSkipData): door, NPC and trap offsets; map-file offsets [mapId-1][col]; scene grid
    o = Out()
    for offs in ([0] * N_OFFS, npc_offs, trap_offs):
        o.byte(len(offs)).shorts(offs)
    rows = 12
    o.byte(rows)
    for r in range(rows):
        # Camera.loadMap: column 0 skips the value, later columns skip value - 1, after the
        # first byte: [0, 1, 1] puts all three columns at byte 1.
        cols = [0] + [1] * (len(MAPS.get(r + 1, [0])) - 1)
        o.byte(len(cols)).shorts(cols)
    o.byte(rows)
    for r in range(rows):
        scenes = MAPS.get(r + 1, [])
        o.byte(len(scenes)).bytes_(scenes)
    save("data/skip", o.b)

    # map/<id> (Camera.loadMap): base, frames, tiles, variants, animations, passable tiles
    W = H = 32
    o = Out().byte(100).short(3).shorts([0, 0, 1])
    o.byte(H).byte(W)
    for y in range(H):
        o.bytes_([2 if x in (0, W - 1) or y in (0, H - 1) else 1 for x in range(W)])
    o.byte(1).byte(2).bytes_([1, 1]).byte(1).byte(1).bytes_([1]).byte(1).bytes_([1])
    for m in MAPS: save("map/%d" % m, o.b)

    # frame (loadActorFrames): per actor one frame = one part: image, part 1, dx, dy
    o = Out().byte(52)
    for a in range(52):
        o.byte(1).int(4).shorts([a, 1, -ACTOR_W // 2, -ACTOR_H])
    save("data/frame", o.b)
    # role (loadRoleData): part rects per actor; 16 animations of 4 frames (all frame 1)
    o = Out().byte(52)
    for a in range(52):
        o.short(4).shorts([0, 0, ACTOR_W, ACTOR_H])
    o.byte(52)
    for a in range(52):
        o.byte(16)
        for _ in range(16): o.byte(4).bytes_([1, 1, 1, 1])
    save("data/role", o.b)
    # effect (loadEffectData): same scheme for the 29 magic groups; then 29 parameter rows
    o = Out().byte(29)
    for g in range(29): o.short(4).shorts([0, 0, MAGIC_W, MAGIC_H])
    o.byte(29)
    for g in range(29): o.short(1).int(4).shorts([g, 1, -MAGIC_W // 2, -MAGIC_H])
    o.byte(29)
    for g in range(29):
        o.byte(8)
        for _ in range(8): o.byte(4).shorts([1, 1, 1, 1])
    o.byte(29)
    for g in range(29): o.byte(4).bytes_([0, 0, 0, 0])
    save("data/effect", o.b)

    # shop (loadShopData): shop lists; items; trap sprite rects, frames, animations
    o = Out().byte(7)
    lists = [[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]] + [[10 + 5 * k + i for i in range(5)] for k in range(6)]
    for l in lists: o.byte(len(l)).ints(l)
    kinds = [1, 2, 3, 1, 2, 3, 1, 2, 3, 3]   # ids 3, 7, 9: kinds 1, 2, 3 as the prologue's bag
    eq = [21, 22, 23, 11, 12, 13, 14, 15]
    o.short(150)
    for i in range(150):
        kind = kinds[i] if i < 10 else eq[i % len(eq)]
        # starting weapons: Player.resetTables puts 11 + 10j in hero j's slot 0 and adds these
        # attack, hit, crit bonuses (columns 5-7, as GameMenu.applyStatChange reads them)
        weapon = {11: (21, 14, 5, 1), 21: (22, 19, 8, 2), 31: (23, 21, 10, 2)}.get(i)
        if weapon: kind = weapon[0]
        price = [100, 1000, 2000, 5000, 12000][i % 5]   # every drop price band has an item
        # id, kind, x, price, hp, mp, rage, 6 stat columns, description index (last)
        o.byte(14).ints([i, kind, 0, price, 50] + list(weapon[1:] if weapon else (20, 10, 1))
                        + [1, 1, 1, 1, 1, 150 + i % 10])
    o.byte(20)
    for g in range(20): o.short(4).shorts([0, 0, TRAP_W[g], TRAP_H[g]])
    o.byte(20)
    for g in range(20): o.byte(1).byte(4).bytes_([g, 1, -(TRAP_W[g] // 2), -TRAP_H[g]])
    o.byte(20)
    for g in range(20):
        o.byte(8)
        for _ in range(8): o.byte(4).bytes_([1, 1, 1, 1])
    save("data/shop", o.b)

    # 1 (loadEquipNames): item names 0-149, descriptions 150-159
    names = ["Item %d" % i for i in range(150)] + ["Note %d" % i for i in range(150, 160)]
    o = Out().short(len(names))
    for s in names: o.utf(s)
    save("data/1", o.b)

    # 2 (loadStringArray): [0]/[1] the 19 task names and notes (GameData.stages), [3] speakers
    # a-z A-H, [4] areas, [5]/[6] magic, [8] tips
    table = [["Task %d" % i for i in range(1, 20)], ["Task %d: do it." % i for i in range(1, 20)], ["-"],
             ["Speaker %s" % c for c in "abcdefghijklmnopqrstuvwxyzABCDEFGH"],
             ["Area %d" % i for i in range(1, 12)],
             ["Magic %d" % i for i in range(1, 16)],
             ["Magic %d note" % i for i in range(1, 16)],
             ["-"],
             ["Tip 1", "Tip 2", "Tip 3"]]
    o = Out().short(len(table))
    for row in table:
        o.short(len(row))
        for s in row: o.utf(s)
    save("data/2", o.b)

    # dialog (loadDialogs): row 0 the messages that the message page (screen 15) shows as they
    # are; row 1 the dialogs, each line "<digit><speaker letter>text\n"
    lines = ["0aText %d.\n" % i for i in range(253)]
    lines[0] = "0aHello.\n"
    lines[1] = "0aWelcome to the shop.\n0bThank you.\n"
    o = Out().short(2)
    for row in (["Message %d." % i for i in range(253)], lines):
        o.short(len(row))
        for s in row: o.utf(s)
    save("data/dialog", o.b)

    # colour tables (loadColorArrays): from-colours, then to-colours, one row per index
    def colors(rel, rows, to):
        o = Out()
        for c in (ACTOR, to):
            o.byte(rows)
            for _ in range(rows): o.short(1).int(c)
        save(rel, o.b)
    colors("data/enemyColor", 28, 0xc04040)
    colors("data/npcColor", 12, 0x40c040)
    colors("data/mapColor", 64, 0xa0a0a0)
    colors("data/pkMapColor", 64, 0xa0a0a0)

    # track tables (loadTrackArrays): byte rows, short len + shorts
    def tracks(rel, rows):
        o = Out().byte(len(rows))
        for r in rows: o.short(len(r)).shorts(r)
        save(rel, o.b)
    # dialogIndex[number - 1][task stage] = dialog line; NPC 4 says line 1, NPC 8 line 252
    tracks("data/dialogIndex", [[{3: 1, 7: 252}.get(n, 0)] * 20 for n in range(40)])
    tracks("data/traptrack", [[0, 0, 0, 0]])
    tracks("data/enemyTrack", [[0, 0, 0, 0], [0, 0, 0, 0]])
    # script (loadTrackArrays(4), Inventory's steps): 0 end; 1 actor, facing, dx, dy, ticks;
    # 2 table, dialog line; 3 message line; 4 party size; 5 task (ends the script). Script 0: a
    # dialog, the party of four, task 0. Script 1: member 1 walks down-right into the opening's
    # fixed view (Game.enterState(4)), the shop NPC (scene NPC 0, actor 4) turns left and stands,
    # a message. The others: a message.
    tracks("data/script", [[2, 1, 0, 4, 4, 5, 0],
                           [1, 1, 1, 3, 3, 20, 1, 4, 2, 0, 0, 10, 3, 2, 0]]
           + [[3, n, 0] for n in range(2, 30)])

    # otherArray: enemies per area; enemy profiles (14 columns); one spare byte row
    o = Out().byte(64)  # row = area index - 1, however the code numbers areas
    for _ in range(64): o.byte(1).bytes_([0])
    o.byte(28)
    for e in range(28):
        # Block.init: image, level, hp, attack, defence %, speed, dodge, crit, hit, w, h, gold, -,
        # recolour. Type 0, the one the area rows draw: slower than the heroes and falls to one
        # hit, but its own hit (hit 100: never missed) fells any starting hero; the fixed fights
        # (types 20-27, the prologue's 27) keep the mild profile.
        o.short(14).shorts([41, 5, 6, 600, 50, 3, 0, 80, 100, ACTOR_W, ACTOR_H, 10, 0, 1] if e == 0 else
                           [41, 5, 30, 10, 10, 5, 10, 80, 5, ACTOR_W, ACTOR_H, 10, 0, 1])
    o.byte(1).byte(1).bytes_([0])
    save("data/otherArray", o.b)


if __name__ == "__main__":
    data()
    images()
    print("\n".join(sorted(written)))
