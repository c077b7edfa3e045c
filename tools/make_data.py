# Writes the game's data files (the smallest content that lets the game run: four short levels,
# placeholder single-colour images, silent sounds, Russian labels) into src/main/resources/.
# Standard library only; the output is the same bytes on every run.
# Run from the repository root:  python3 tools/make_data.py
import os
import struct
import zlib

OUT = "src/main/resources"


def pack(fmt, *values):
    return struct.pack(">" + fmt, *values)  # everything is big-endian


def utf(text):
    """A Java readUTF string: u16 length + modified UTF-8 (= UTF-8 for these characters)."""
    assert "\0" not in text and all(ord(c) < 0x10000 for c in text)
    data = text.encode("utf-8")
    return pack("H", len(data)) + data


def container(entries):
    """i16 N, N x i32 cumulative END (counted from the end of the index), then the entries."""
    ends, total = [], 0
    for entry in entries:
        total += len(entry)
        ends.append(total)
    return pack("h", len(entries)) + b"".join(pack("i", end) for end in ends) + b"".join(entries)


def png(width, height, rgb):
    """A single-colour 8-bit RGB PNG."""
    def chunk(kind, data):
        return pack("I", len(data)) + kind + data + pack("I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))  # filter 0 per row
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", pack("IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9))
            + chunk(b"IEND", b""))


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
    print("%-14s %6d bytes" % (name, len(data)))


# ---------------------------------------------------------------- images
BACK, GROUND, PLAYER, ENEMY, ITEMS, PANEL, BAR, TEXT = (
    (24, 32, 56), (96, 72, 48), (40, 140, 120), (150, 50, 50),
    (170, 150, 60), (60, 60, 70), (50, 120, 50), (110, 110, 120))

IMAGES = {  # file name: (width, height, colour)
    "i0.png": (16, 16, GROUND),                        # tileset, tile 0 = ground
    "i1.png": (16, 32, PLAYER),                        # sprites: image n = kind n
    "i5.png": (16, 32, ENEMY),
    "i13.png": (16, 32, ENEMY),
    "i21.png": (16, 32, ITEMS),
    "i24.png": (16, 32, ITEMS),
    "i29.png": (16, 32, ITEMS),
    "i41.png": (16, 32, PANEL),
    "i42.png": (16, 32, PANEL),
    "i44.png": (16, 32, ITEMS),
    "i45.png": (16, 32, ENEMY),
    "i48.png": (16, 32, ITEMS),
    "i38.png": (90, 15, GROUND),                       # vine strip, six 15-px frames
    "i40.png": (176, 208, BACK),                       # level backgrounds
    "i49.png": (176, 208, BACK),
    "i50.png": (176, 208, BACK),
    "i51.png": (176, 208, BACK),
    "i52.png": (16, 16, PANEL),                        # message bar ornament
    "i54.png": (80, 4, BAR),                           # ammo fill
    "i55.png": (4, 8, PANEL),                          # status end cap
    "i58.png": (80, 4, BAR),                           # energy fill
    "i59.png": (96, 36, PANEL),                        # status panel
    "i60.png": (90, 4, BAR),                           # charge fill
    "i61.png": (16, 16, TEXT),                         # dialog key icons
    "i62.png": (16, 16, TEXT),
    "i63.png": (40, 16, PANEL),                        # HUD footer
    "i64.png": (80, 187, TEXT),                        # menu labels, 11 rows of 17 px
    "i65.png": (40, 48, PLAYER),                       # portrait of speaker 0
    "i70.png": (80, 10, TEXT),                         # 10 digits of 8 px
    "i71.png": (8, 8, TEXT),                           # selection arrow
    "i72.png": (16, 16, PANEL),                        # HUD overlay
    "i73.png": (9, 3, TEXT),                           # 3 particle frames
    "i81.png": (16, 16, PANEL),                        # message bar background
    "i82.png": (64, 64, PANEL),                        # loading picture
    "i83.png": (120, 30, TEXT),                        # title logo
    "i85.png": (80, 204, TEXT),                        # pause list, 12 rows of 17 px
    "i86.png": (100, 20, PANEL),                       # menu row plate
    "fengmian.png": (176, 208, BACK),                  # title / menu background
    "box.png": (16, 16, PANEL),                        # panel frame
    "exit.png": (32, 32, PANEL),                       # exit screen
    "logo.png": (120, 40, TEXT),                       # splash logo
}

# img.bin: 87 image slots, slot i = /i<i>.png (high byte), no palette (low byte 0); 0 palettes.
IMG = pack("h", 87) + b"".join(pack("h", i << 8) for i in range(87)) + pack("h", 0)

# mod.bin: 1 bank holding 1 module, the whole 16x32 sprite image.
MOD = pack("h", 1) + pack("h", 1) + pack("4h", 0, 0, 16, 32)

# ---------------------------------------------------------------- animations (anim.bin)
# Boxes are (left, top, right, bottom) offsets from the feet.
Z = (0, 0, 0, 0)
BODY = (-6, -36, 6, -12)
PATK = (0, -36, 24, -12)     # player's attack box (in front)
EATK = (-24, -36, 0, -12)    # enemy's attack box (enemy art faces left)
ITEM = (-8, -32, 8, 0)


def sprite(image, frames, sequences):
    """Sprite.load body. One part (image, bank 0); each frame draws module 0 at (-8,-40) and has
    boxes (rect, size, flags); each sequence is one step
    (frame, duration, vx, vy, ax, ay, successor)."""
    data = pack("B", 1) + pack("hh", image, 0)
    data += pack("h", len(frames))
    for rect, size, flags in frames:
        data += pack("B", 1) + pack("5h", 0, 0, 0, -8, -40)
        data += pack("4h", *rect) + pack("4h", *size) + pack("4b", *flags)
    data += pack("h", len(sequences))
    for frame, duration, vx, vy, ax, ay, successor in sequences:
        data += pack("B", 1) + pack("hh", frame, duration)
        data += pack("7b", vx, vy, ax, ay, successor, 0, 0)
    return data


# Player (kind 1). Frame 0 = body only, frame 1 = body + attack box.
PLAYER_FRAMES = [(BODY, Z, BODY), (BODY, PATK, BODY)]
PLAYER_STATES = [
    # frame, duration, vx, vy, ax, ay, successor     state
    (0, 8, 5, 1, 0, 0, 0),     # 0  run
    (0, 8, 2, 1, 0, 0, 40),    # 1
    (0, 8, 0, 0, 0, 0, 7),     # 2  unused
    (0, 20, 3, -8, 0, 1, 6),   # 3  jump
    (0, 3, 0, 0, 0, 0, 7),     # 4  land
    (0, 3, 0, 0, 0, 0, 7),     # 5  land after a run jump
    (0, 20, 0, 0, 0, 1, 6),    # 6  fall
    (0, 8, 0, 0, 0, 0, 7),     # 7  idle
    (0, 8, 0, 0, 0, 0, 7),     # 8  step up (code moves +32,-32)
    (0, 8, 0, 0, 0, 0, 7),     # 9  climb up (code moves +20,+8)
    (0, 8, -3, -6, 0, 1, 6),   # 10 wall kick
    (0, 8, 3, 1, 0, 0, 11),    # 11 walk
    (0, 8, 0, -2, 0, 0, 12),   # 12 vine climb up
    (0, 8, 2, 0, 0, 0, 13),    # 13 bar shimmy
    (0, 8, 0, 0, 0, 0, 7),     # 14 unused
    (0, 8, 0, 0, 0, 0, 17),    # 15 vine swing
    (0, 8, 0, 0, 0, 0, 16),    # 16 vine swing
    (0, 8, 0, 0, 0, 0, 17),    # 17 vine swing
    (0, 8, 0, 0, 0, 0, 18),    # 18 vine swing
    (0, 8, 2, 0, 0, 0, 19),    # 19 block push
    (0, 8, -2, 0, 0, 0, 20),   # 20 block pull
    (0, 8, 0, 1, 0, 0, 7),     # 21 hurt
    (0, 8, 0, 0, 0, 0, 22),    # 22 ledge hang
    (0, 8, 1, 1, 0, 0, 23),    # 23 crawl
    (1, 8, 0, 0, 0, 0, 40),    # 24 crouch attack
    (0, 8, 0, 2, 0, 0, 25),    # 25 pole
    (0, 8, 0, 0, 0, 0, 7),     # 26 unused
    (0, 8, 0, 0, 0, 0, 6),     # 27 bar release
    (0, 8, 0, 0, 0, 0, 22),    # 28 hang turn (code moves +20,-28)
    (0, 8, 0, 1, 0, 0, 7),     # 29 skid
    (1, 6, 0, 0, 0, 0, 7),     # 30 attack 1
    (1, 6, 0, 0, 0, 0, 7),     # 31 attack 2
    (1, 6, 0, 0, 0, 0, 7),     # 32 attack 3
    (0, 8, 0, 0, 0, 0, 7),     # 33 unused
    (0, 8, 0, 0, 0, 0, 40),    # 34
    (0, 8, 0, 0, 0, 0, 35),    # 35 (code goes to 7 on key release)
    (1, 8, 0, 0, 0, 0, 7),     # 36
    (0, 8, 0, 0, 0, 0, 7),     # 37 get up
    (0, 8, 0, 0, 0, 0, 7),     # 38 unused
    (0, 8, 0, 0, 0, 0, 7),     # 39 unused
    (0, 8, 0, 0, 0, 0, 40),    # 40 crouch
    (0, 8, 0, 0, 0, 0, 7),     # 41 unused
    (0, 10, 0, 0, 0, 0, 51),   # 42 dying
    (0, 8, 0, 0, 0, 0, 7),     # 43 unused
    (0, 10, 0, 0, 0, 0, 37),   # 44 hard landing (code picks 37 or 51)
    (0, 20, 5, -8, 0, 1, 46),  # 45 run jump
    (0, 20, 3, 0, 0, 1, 46),   # 46 run jump fall
    (0, 8, 0, 2, 0, 0, 47),    # 47 vine climb down
    (0, 8, 0, 0, 0, 0, 48),    # 48 block
    (0, 8, 0, 0, 0, 0, 49),    # 49 bar hang
    (0, 8, 0, 0, 0, 0, 49),    # 50 bar grab
    (0, 10, 0, 0, 0, 0, 51),   # 51 dead (its end opens the retry dialog)
]

WALKER = sprite(5, [(BODY, Z, BODY), (BODY, EATK, BODY)], [
    (0, 8, 0, 0, 0, 0, 0),     # 0 idle
    (0, 8, -1, 0, 0, 0, 1),    # 1 walk
    (1, 6, 0, 0, 0, 0, 0),     # 2 attack
    (0, 2, 0, 0, 0, 0, 0),     # 3 hurt
])


def looping(image, boxes, count, duration):
    """count sequences on one frame, each looping to itself."""
    return sprite(image, [boxes], [(0, duration, 0, 0, 0, 0, k) for k in range(count)])


def effect(image, count, duration):
    """count sequences on one empty frame, each ending by removing the actor (successor = count)."""
    return sprite(image, [(Z, Z, Z)], [(0, duration, 0, 0, 0, 0, count)] * count)


ANIM = [b""] * 50            # kinds not used here stay empty
ANIM[1] = sprite(1, PLAYER_FRAMES, PLAYER_STATES)
ANIM[5] = WALKER
ANIM[24] = looping(24, (Z, Z, ITEM), 3, 4)       # checkpoint
ANIM[29] = looping(29, (Z, Z, ITEM), 6, 4)       # upgrade pickup
ANIM[41] = looping(41, (Z, Z, Z), 6, 4)          # menu sprites
ANIM[42] = sprite(42, [(Z, Z, Z)], [             # dialog: open, wait, close
    (0, 3, 0, 0, 0, 0, 1), (0, 4, 0, 0, 0, 0, 1), (0, 3, 0, 0, 0, 0, 2)])
ANIM[21] = looping(21, (Z, Z, Z), 1, 8)         # shot: pinned on the player until 0 is let go
ANIM[13] = effect(13, 1, 8)                      # enemy death
ANIM[44] = effect(44, 1, 8)
ANIM[48] = effect(48, 1, 8)
ANIM[45] = effect(45, 3, 4)                      # hit sparks

# ---------------------------------------------------------------- levels (addi.bin, map.bin)
LEVEL_ANIMS = [1, 5, 13, 21, 24, 29, 42, 44, 45, 48]  # animations loaded with every level
ANIM_MASK = sum(1 << k for k in LEVEL_ANIMS)
# u8 levels, u8 image-mask words, u8 anim-mask words; per level: 2 image masks (none: images load
# on demand), 1 anim mask, map.bin entry, tileset image.
ADDI = pack("BBB", 4, 2, 1) + b"".join(
    pack("qqq", 0, 0, ANIM_MASK) + pack("hh", level, 0) for level in range(4))

W, H = 32, 20
EMPTY, FLOOR, VINE_TOP, VINE_END, EXIT = 0x01FF, 0x0200, 0x09FF, 0x0BFF, 0x0DFF  # type << 9 | tile


def level_map(cells):
    """u8 0, W, H, tile width, tile height, then W*H tiles row by row; cells = {(col, row): tile}."""
    tiles = [cells.get((col, row), EMPTY) for row in range(H) for col in range(W)]
    return pack("B", 0) + pack("4h", W, H, 16, 16) + pack("%dh" % len(tiles), *tiles)


ground = {(col, row): FLOOR for row in range(16, 20) for col in range(W)}
level0 = dict(ground)
for row in range(16, 20):
    del level0[(22, row)]                        # the pit
level0[(10, 15)] = level0[(11, 15)] = FLOOR      # a step
level0[(18, 8)], level0[(18, 13)] = VINE_TOP, VINE_END
with_exit = dict(ground)
for row in (13, 14, 15):
    level0[(30, row)] = with_exit[(30, row)] = EXIT
MAPS = [level_map(level0), level_map(with_exit), level_map(with_exit), level_map(ground)]

# ---------------------------------------------------------------- scenes (scn.bin)


def record(kind, state, flags, x, y, box, params, parts):
    """One scene record: i16 length, then kind, state, flags, param count, x, y, target box,
    params, one image id per animation part, an empty UTF string."""
    body = (pack("BBBB", kind, state, flags, len(params)) + pack("hh", x, y) + pack("4h", *box)
            + bytes(params) + pack("%dh" % len(parts), *parts) + utf(""))
    return pack("h", len(body)) + body


def scene(records):
    return pack("h", len(records)) + b"".join(records)


FEET = 16 * 16 + 8           # feet stand in the middle of the first ground row
PLAYER_START = record(1, 7, 0x18, 40, FEET, (0, 0, 511, 319), [], [1])  # always spawned
WALKER_START = record(5, 1, 0x10, 224, FEET, (192, 216, 256, 272), [0, 100], [5])  # 100 hp
SCENES = [
    scene([PLAYER_START,
           record(24, 0, 0x10, 88, FEET, (72, 232, 104, 272), [], [24]),       # checkpoint
           record(29, 0, 0x10, 120, FEET, (104, 232, 136, 272), [], [29]),     # max energy +400
           WALKER_START]),
    scene([PLAYER_START]),
    scene([PLAYER_START, WALKER_START]),  # 0 (shooting) works from here
    scene([PLAYER_START, WALKER_START]),  # * (slow time) works from here; the last level
]

# ---------------------------------------------------------------- cinema 0 (cinema.bin, ctext.bin)


def cinema_frame(frame_id, events):
    """i16 length (counts the id), i16 frame id, u8 event count, events, u8 0 sprite events."""
    body = pack("h", frame_id) + pack("B", len(events)) + b"".join(events) + pack("B", 0)
    return pack("h", len(body)) + body


MESSAGE = pack("BBh", 0, 0, 0)   # event 0: message with face 0, text 0
WAIT_FIRE = pack("BB", 10, 2)    # event 10: wait for key bit 2 (5 / FIRE)
END = pack("BB", 12, 0)          # event 12: end the cinema, hand back control
CINEMA = pack("B", 0) + pack("h", 3) + (   # level 0, 3 frames
    cinema_frame(0, [MESSAGE]) + cinema_frame(1, [WAIT_FIRE]) + cinema_frame(2, [END]))
CTEXT = pack("h", 1) + utf("Вперёд!")

# ---------------------------------------------------------------- sounds (sound.bin)
# A MIDI file with one empty track: plays nothing. 0 = menu, 1 = level, 2 = OK jingle.
SILENT_MIDI = (b"MThd" + pack("Ihhh", 6, 0, 1, 96)
               + b"MTrk" + pack("I", 4) + b"\x00\xff\x2f\x00")

# ---------------------------------------------------------------- strings (text.bin)
STRINGS = [
    "Новая игра",                                           # 0
    "Продолжить",                                           # 1
    "Помощь",                                               # 2
    "Об игре",                                              # 3
    "Выход",                                                # 4
    "Клавиши 4 и 6: ходьба, 2: прыжок, 8: присесть, 5: удар. "
    "Прыгните к лиане, чтобы схватиться за неё; 4 и 6 раскачивают её. "
    "Флажок сохраняет игру, бонус прибавляет энергии. "
    "Левая софт-клавиша открывает паузу. "
    "Доберитесь до выхода в конце уровня.",                 # 5 help text (two pages)
    "Простые данные для проверки игры.",                    # 6 about text
    "Другие игры",                                          # 7
    "Продолжить с сохранения",                              # 8
    "Заново",                                               # 9
    "Главное меню",                                         # 10
    "Меню",                                                 # 11
    "ОК",                                                   # 12
    "Назад",                                                # 13
    "Главное меню",                                         # 14
    "Выйти из игры?",                                       # 15
    "Вернуться в главное меню?",                            # 16
    "Звук",                                                 # 17
    "Звук: выкл",                                           # 18
    "Звук: вкл",                                            # 19
    "Включить звук?",                                       # 20
    "Да",                                                   # 21
    "Нет",                                                  # 22
    "Нажмите 5",                                            # 23
    "Далее",                                                # 24
    "Уровень",                                              # 25
    "Загрузка",                                             # 26
    "Пауза",                                                # 27
]
assert len(STRINGS) == 28

# ---------------------------------------------------------------- write everything
os.makedirs(OUT, exist_ok=True)
write("img.bin", container([IMG]))
write("mod.bin", container([MOD]))
write("anim.bin", container(ANIM))
write("addi.bin", container([ADDI]))
write("map.bin", container(MAPS))
write("scn.bin", container(SCENES))
write("cinema.bin", container([CINEMA]))
write("ctext.bin", container([CTEXT]))
write("sound.bin", container([SILENT_MIDI] * 3))
write("text.bin", container([b"".join(utf(s) for s in STRINGS)]))
for name, (width, height, colour) in IMAGES.items():
    write(name, png(width, height, colour))
