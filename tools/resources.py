#!/usr/bin/env python3
# Writes the game's resources into src/main/resources in their plainest working form: flat-colour
# placeholder art (one colour an image), box glyphs, short MIDI tunes, and the texts, sprites, maps
# and missions in the formats that GameCanvas, Sprite and PaletteImage read.
# Run from the project's root: python3 tools/resources.py
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def save(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def u16(v):
    return struct.pack('>H', v & 0xFFFF)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)


def png_parts(w, h, colours):
    """Head (signature + IHDR), data (IDAT + IEND) and one PLTE chunk per colour of a flat indexed image."""
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    data = chunk(b'IDAT', zlib.compress(b'\x00' * (w + 1) * h)) + chunk(b'IEND', b'')
    return head, data, [chunk(b'PLTE', struct.pack('>I', c)[1:]) for c in colours]


def png(w, h, colour):
    head, data, plte = png_parts(w, h, [colour])
    return head + plte[0] + data


def entries(blobs):
    """u16 entry count, u16 end offset of each entry, the entries."""
    out, end = u16(len(blobs)), 0
    for b in blobs:
        end += len(b)
        out += u16(end)
    return out + b''.join(blobs)


# ---- texts (ids 0..143) and image file names (ids 144..174) ----
T = [''] * 144
HINTS = ['Walk with the arrows or 2 4 6 8, and 1 3 7 9 across',
         '00001010Press 5 to fire at the enemy',
         '05001Magazines refill your rifle',
         '00020000Press 0 to throw a grenade',
         'Press * to change to your next weapon',
         'The flags save your progress',
         '04000Touch the jeep to drive it. 5 fires its shells',
         'The arrow points to your objective',
         'Reach the exit flag in the north',
         'Take out the officer, then reach the exit',
         'Storm over the hills: reach the exit',
         'Drive through the enemy lines']
T[:len(HINTS)] = HINTS
T[27], T[28], T[29], T[60] = 'Loading...', 'Brothers in arms', 'presents', 'Enable sound?'
CREDITS = ['GLOFTBRAR', 'Version |', '', 'A top-down war shooter', '', 'GAME DESIGN', 'The GloftBRAR team', '',
           'PROGRAMMING', 'The GloftBRAR team', '', 'ART', 'Placeholder art', '', 'SOUND', 'Short MIDI tunes', '',
           'HOST', 'MicroEmulator', '', 'TESTING', 'The GloftBRAR team', '', '', 'THANKS FOR PLAYING']
T[30] = '^'.join(CREDITS)
T[31] = 'Move: arrows or^2 4 6 8, 1 3 7 9^Fire: 5^Grenade: 0^Weapon: *^Pause: left soft key'
T[32] = 'Reach the exit flag^to end a mission.^Flags on the way^save your progress.^Kills close together^raise the combo.'
T[34:42] = ['New game', 'Continue', 'Options', 'High scores', 'Help', 'About', 'About', 'Exit']
T[42:62] = ['Sound', 'Hints', 'Level', 'Mission', 'Enter your name', 'On', 'Off', 'No', 'Yes', 'Back', 'Ok',
            'Select', 'Skip', 'Continue', 'Next', 'Menu', 'Change', 'Game over', 'Enable sound?', 'PVTCPLSGTLTNCPT']
T[67:73] = ['Tip: grenades fly over walls', 'Tip: kill fast for combos', 'Tip: flags are checkpoints',
            'Tip: gunners never move', 'Tip: a jeep has five shells', 'Tip: water stops you, not bullets']
T[74:79] = ['Keep moving when they shoot', 'Grenadiers throw far: close in', 'Pick up health packs',
            'Reload before you charge', 'Use cover: bullets stop at walls']
T[80:89] = ['Resume', 'Options', 'Help', 'Restart mission', 'Main menu', 'Exit', 'Retry from checkpoint',
            'KILLED IN ACTION', 'Mission failed']
NAMES = ['Training Ground', 'Forest Road', 'The Bridge', 'Night Raid', 'Armored Push', 'The Village',
         'Hill 402', 'Supply Lines', 'Final Assault']
for i, n in enumerate(NAMES):
    T[89 + i] = 'Mission %d^^%s^^Reach the exit in the north.' % (i + 1, n)
T[98:103] = ['Hero', 'Veteran', 'Soldier', 'Recruit', 'Rookie']
T[104:111] = ['Player', 'Score', 'Bonus', 'Grade', '2-9 letters * delete', 'High scores', 'Want a tip?']
T[120:124] = ['Press 5', 'Exit the game?', 'Back to the main menu?', 'Restart the mission?']
T[124:131] = ['Sarge', 'Ace', 'Wolf', 'Hawk', 'Viper', 'Ghost', 'Rookie']
T[131] = 'The war is over.^Your unit goes home.'
T[143] = 'Press 5 to skip'
IMAGES = ['/img%d.png' % i for i in range(144, 175)]
save('string.bin', u16(175) + b''.join(u16(len(s)) + s.encode() for s in T + IMAGES))

# ---- images loaded by name: one flat colour each, told apart by colour ----
SIZES = {144: (240, 16), 145: (24, 24), 148: (24, 12),
         151: (32, 24), 152: (16, 16), 153: (6, 6), 154: (5, 5), 155: (32, 32), 156: (12, 4), 157: (8, 8),
         158: (16, 16), 159: (16, 4), 160: (8, 8), 161: (120, 12), 162: (4, 4), 163: (4, 4), 164: (4, 4),
         165: (5, 7), 169: (16, 12), 170: (32, 16), 171: (32, 16),
         172: (32, 16), 173: (32, 16), 174: (32, 16)}
COLOURS = {144: 0x203060, 145: 0x30A040, 148: 0x8080C0, 151: 0x607030, 152: 0xF0F0F0, 153: 0xFFFF80,
           154: 0x404040, 155: 0xFF8000, 156: 0x102010, 157: 0xFFFFC0, 158: 0x2060FF, 159: 0x202020, 160: 0xFFFF00,
           161: 0xFFC020, 169: 0xC0A000, 170: 0x4C8C3C, 171: 0xC8B478, 172: 0x8C6E46, 173: 0x5A5A5A, 174: 0x283C64}
for i, (w, h) in SIZES.items():
    save(IMAGES[i - 144][1:], png(w, h, COLOURS.get(i, 0x808080)))
save('gameloft.png', png(240, 320, 0xC01010))
save('splash.png', png(240, 320, 0x1E3C1E))
for i, c in enumerate([0xB4A078, 0xA08C64, 0x8C7850]):
    save('bmap%d.png' % i, png(240, 66, c))
save('ending.png', png(120, 80, 0x6080A0))
# palette images 2..5: the enemies and the soldier, two uniforms each (PNG cut in three, PLTE chunks apart)
for n, cs in zip(range(2, 6), [(0x803030, 0x303080), (0xA05050, 0x505050), (0x906020, 0x602090), (0x50A050, 0xA0A050)]):
    head, data, plte = png_parts(24, 24, cs)
    save('pal%d.bin' % n, struct.pack('<HHH', len(head), len(data), len(plte[0])) + head + data + b'\0\0' + b''.join(plte))

# ---- fonts: a filled box a glyph; font 0 has one palette per text colour ----
def font(count, w, h, palettes):
    out = struct.pack('>iBiBB', 0, 1, 1, len(palettes), 2)
    out += b''.join(u16(0) + u16(c) for c in palettes)
    out += bytes([(w * h - 1) << 1 | 1]) + u16(count) + bytes([w, h, 0, 0]) * count + struct.pack('>i', 0) * count
    return out


save('font0.bin', font(94, 5, 7, [0xFFFF, 0xFACF, 0xFFE4, 0xFF44, 0xFFF8, 0xFF80]))
save('font1.bin', font(20, 4, 5, [0xFFFF]))

# ---- sprites: image id, modules (w, h), frames [(module, dx, dy)], animations [(frame, frames shown)] ----
def sprite(image, modules, frames, anims=()):
    out = u16(image) + u16(len(modules)) + b''.join(bytes([0, 0, w, h]) for w, h in modules)
    out += u16(len(frames) << 1 | 1)
    for f in frames:
        out += bytes([len(f)]) + b''.join(struct.pack('bbbb', m, 0, dx, dy) for m, dx, dy in f)
    out += bytes([len(anims)])
    for a in anims:
        out += bytes([len(a)]) + b''.join(bytes(s) for s in a)
    return out


def soldier(image):
    return sprite(image, [(14, 22), (14, 20), (24, 10)], [[(0, -7, -22)], [(1, -7, -20)], [(2, -12, -10)]],
                  [[(0, 8)], [(0, 3), (1, 3)], [(0, 3), (2, 40)]] + [[(0, 8)]] * 58 + [[(0, 5), (1, 5)]])


def boxes(image, sizes, anims=(), centre=True):
    return sprite(image, sizes, [[(i, -w // 2 if centre else 0, -h // 2 if centre else 0)] for i, (w, h) in enumerate(sizes)], anims)


def spare(image):
    return boxes(image, [(4, 4)])


S = [soldier(147), soldier(145), soldier(149), soldier(146),
     sprite(151, [(32, 24), (32, 12)], [[(0, -16, -24)], [(0, -16, -23)], [(1, -16, -12)]],
            [[(0, 8)], [(0, 2), (1, 2)], [(2, 40)]]),
     sprite(152, [(12, 12), (8, 12), (10, 10), (16, 8), (16, 10)], [[(i, -6, -12)] for i in range(5)]),
     boxes(153, [(3, 3), (6, 6)]), boxes(154, [(5, 5)]),
     boxes(155, [(12, 12), (24, 24), (32, 32)], [[(0, 2), (1, 2), (2, 3), (1, 2)]]),
     soldier(150),
     sprite(156, [(6, 2), (12, 4)], [[(0, -3, -1)], [(1, -6, -2)], [(1, -6, -2)], [(1, -5, -2)], [(1, -6, -2)]]),
     boxes(157, [(4, 4)] * 5 + [(6, 6), (8, 8)]),
     sprite(158, [(8, 16), (16, 16)], [[(0, -4, -16)], [(1, -8, -16)]]),
     sprite(169, [(8, 12), (10, 12), (12, 12), (14, 12), (16, 12)], [[]] * 8 + [[(i, 0, -6)] for i in range(5)]),
     spare(162), spare(162),
     sprite(159, [(12, 3)], [[(0, -2, -14)]]), sprite(159, [(16, 4)], [[(0, -4, -15)]])]
S += [spare(163)] * 6 + [sprite(160, [(8, 8), (6, 8)], [[(0, -4, -4)], [(1, -3, -8)]])] + [spare(164)] * 4
S += [sprite(148, [(20, 8), (24, 8), (24, 10), (10, 10), (10, 10), (8, 6), (3, 8)],
             [[(0, 0, 0)], [(1, 0, 0)], [(2, 0, 0)], [(3, 0, 10)], [(4, 0, 10)], [(5, 0, -6)], [(6, 0, 0)]]),
      boxes(161, [(40 + 5 * i, 12) for i in range(15)], [[(i, 4)] * (10 if i > 11 else 6) for i in range(15)]),
      sprite(165, [(5, 7)] * 94, []), sprite(165, [(4, 5)] * 20, []),
      sprite(144, [(240, 14), (240, 2), (4, 8), (6, 7), (8, 6), (7, 7), (3, 3), (4, 4), (5, 5), (6, 6), (4, 4)],
             [[(0, -120, 0)], [(1, -120, -1)], [(2, -2, 0)], [(3, 0, 1)], [(4, 0, -6)], [(5, -3, -3)]] +
             [[(i, -(i - 3) // 2, -(i - 3) // 2)] for i in range(6, 11)])]
save('anim.bin', u16(len(S)) + b''.join(S))

# ---- maps: 20 x 40 tiles; ground 0 walkable, 3 wall, 5 water (bullets fly over) ----
def tilemap(main, alt, blocks):
    w, h = 20, 40
    grid = [[3 if x in (0, w - 1) or y in (0, h - 1) else 0 for x in range(w)] for y in range(h)]
    for x0, y0, bw, bh, kind in blocks:
        for y in range(y0, y0 + bh):
            for x in range(x0, x0 + bw):
                grid[y][x] = kind
    tiles = b''.join(bytes([(0x20 | g) if g else 0, 0]) for row in grid for g in row)
    return u16(main) + u16(alt) + u16(w) + u16(h) + tiles


MAPS = [[(1, 22, 7, 1, 3), (12, 22, 7, 1, 3)],
        [(4, 10, 4, 3, 5), (12, 28, 4, 3, 5), (1, 18, 6, 1, 3)],
        [(1, 20, 8, 2, 5), (11, 20, 8, 2, 5)],
        [(3, 12, 3, 3, 3), (14, 26, 3, 3, 3)],
        [(6, 14, 2, 6, 3), (12, 24, 2, 6, 3)],
        [(2, 8, 4, 4, 3), (14, 30, 4, 4, 3)],
        [(1, 16, 12, 1, 3), (7, 26, 12, 1, 3)],
        [(5, 10, 10, 1, 5), (5, 30, 10, 1, 5)]]
save('pf.bin', entries([tilemap(170 + m % 3, 173 + m % 2, b) for m, b in enumerate(MAPS)]))


# ---- missions: objects (type, x, y, half box w, h in pixels, params, runs a script) ----
def obj(kind, x, y, bw=10, bh=12, params=(), script=0, flags=8):
    p = list(params) + [0] * (5 - len(params))
    body = bytes([kind, script, flags, 0]) + u16(x) + u16(y) + struct.pack('bbbb', -bw // 2, -bh // 2, bw // 2, bh // 2)
    return (kind, body + bytes(b & 0xFF for b in p))


def scene(objects, tracked=None):
    """Objects sorted by type; params[2] of the root names the tracked object by its place in the list."""
    objects = sorted(objects, key=lambda o: o[0])
    if tracked is not None:
        t = objects.index(tracked)
        r = bytearray(objects[0][1])
        r[13 + 1] = t
        objects[0] = (0, bytes(r))
    return u16(len(objects)) + b''.join(bytes([len(b)]) + b for k, b in objects)


def root(text, lightning=0):
    return obj(0, 0, 0, 0, 0, (lightning, text, 255), flags=12)


HERO = obj(1, 160, 600, 0, 0, flags=12)
EXIT = obj(13, 160, 40, 40, 24, (1,))
SOLDIER = obj(10, 80, 560)
tracked_enemy = obj(2, 160, 200, params=(1,))
LEVELS = [
    ([root(8), HERO, SOLDIER, obj(2, 100, 300), obj(2, 220, 260), obj(2, 160, 150), obj(5, 200, 520, params=(1,)),
      obj(5, 120, 200), obj(13, 160, 360, 240, 16), EXIT,
      obj(14, 160, 600, 240, 40, (0, 0, 1, 0, 0), 1), obj(14, 160, 470, 240, 20, (0, 0, 0, 1), 1),
      obj(14, 160, 430, 240, 20, (1, 17)), obj(14, 160, 540, 240, 20, (2, 16)), obj(14, 160, 320, 240, 20, (7, 5))], EXIT),
    ([root(8), HERO, obj(3, 100, 250), obj(3, 220, 150), obj(2, 160, 320), obj(2, 60, 100),
      obj(5, 160, 520, params=(2,)), obj(13, 160, 380, 240, 16), EXIT, obj(14, 160, 500, 240, 20, (3, 17))], EXIT),
    ([root(9), HERO, tracked_enemy, obj(2, 80, 380), obj(2, 240, 300), obj(5, 160, 540, params=(3,)),
      obj(5, 260, 440), obj(13, 160, 420, 240, 16), EXIT, obj(14, 160, 520, 240, 20, (4, 5))], tracked_enemy),
    ([root(8, 1), HERO, obj(4, 100, 150), obj(4, 250, 300), obj(2, 160, 400), obj(5, 160, 520, params=(4,)),
      obj(5, 60, 300, params=(1,)), EXIT], EXIT),
    ([root(11), HERO, obj(1, 160, 540, 40, 40, (0, 1)), obj(4, 110, 200), obj(2, 250, 300), obj(2, 120, 120),
      obj(13, 160, 400, 240, 16), EXIT, obj(14, 160, 580, 240, 20, (6, 16))], EXIT),
    ([root(8), HERO, obj(2, 80, 400), obj(3, 240, 300), obj(4, 160, 100), obj(5, 200, 480, params=(2,)), EXIT], EXIT),
    ([root(10), HERO, obj(2, 80, 500), obj(2, 240, 380), obj(3, 100, 160), obj(5, 160, 300), EXIT], EXIT),
    ([root(8), HERO, obj(4, 240, 440), obj(2, 80, 250), obj(3, 200, 120), obj(5, 60, 500, params=(1,)), EXIT], EXIT),
    ([root(8), HERO, obj(4, 100, 400), obj(4, 220, 250), obj(3, 160, 150), obj(2, 60, 300),
      obj(5, 160, 500, params=(3,)), obj(13, 160, 340, 240, 16), EXIT], EXIT),
    ([root(0), obj(1, 240, 300, 0, 0, flags=12), obj(14, 240, 300, 60, 60, (0, 0, 1, 2, 9), 1)], None)]
# scripts: 0 the opening of mission 1, 1 clears its arrows, 2 the credits
SOLDIER_INDEX = [k for k, b in sorted(LEVELS[0][0], key=lambda o: o[0])].index(10)
SCRIPTS = [bytes([3, 20, 2, SOLDIER_INDEX]) + u16(140) + u16(540) + bytes([1, 30, 4, 60, 40, 60, 60, 1, 50, 0]),
           bytes([4, 255, 0, 0, 0, 0]),
           bytes([1, 255, 1, 60, 0])]
save('scene.bin', entries([scene(o, t) for o, t in LEVELS]) + u16(len(SCRIPTS)) + b''.join(u16(len(s)) + s for s in SCRIPTS))


# ---- sounds: 14 short MIDI tunes; 0 menu, 8 game over, 9 promotion, 10 mission complete, 12 click, 13 briefing ----
def midi(notes, program=0, length=24):
    track = bytes([0, 0xC0, program])
    for n in notes:
        track += bytes([0, 0x90, n, 96, length, 0x80, n, 0])
    track += bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


TUNES = [midi([60, 64, 67, 72, 67, 64] * 2, 48, 48)] + [midi([48 + i, 52 + i, 55 + i], i) for i in range(1, 8)]
TUNES += [midi([60, 55, 52, 48], 0, 48), midi([60, 64, 67, 72], 56), midi([67, 72, 76, 79], 56),
          midi([72, 76]), midi([84], 115, 6), midi([55, 60, 62, 64], 0, 36)]
save('sound.bin', entries(TUNES))
