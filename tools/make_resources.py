#!/usr/bin/env python3
"""make_resources.py - writes every resource file the game loads into src/main/resources.

Run from anywhere:  python3 tools/make_resources.py   (Python 3, standard library only; deterministic)

What it writes (layouts: the reader comments at the top of the files in stubs/z/playw/j2me, and the
section comments below):
  lang.dat                 UTF-8 text lines, CRLF, '^' = newline inside a text (index table: TEXTS below)
  BitMap.bin               bitmap font: 5x7 ASCII glyphs with a 1 px outline, 12 px boxes for CJK chars
  *.ajo, *.zif             animations (sprites, HUD panels, tile sets tileSet0<id>_16X16.zif)
  *.png                    splash logos, title background m_bg.png (240x640), hun.png
  *.mid                    short format-0 MIDI tunes
  LEVEL_0..8.scene         stages (actor records + zones), level0..8.map  (see the stage sections below)

ALL ART IS PLACEHOLDER: flat rectangles with a 1 px outline (one colour per file), digits and letters
from the built-in 5x7 font, plain boxes for CJK characters. Nothing here is drawn artwork.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

# ---------------------------------------------------------------- 5x7 font (columns, bit0 = top row)
F57 = bytes.fromhex(
    '0000000000' '00005f0000' '0007000700' '147f147f14' '242a7f2a12' '2313086462' '3649552250'
    '0005030000' '001c224100' '0041221c00' '082a1c2a08' '08083e0808' '0050300000' '0808080808'
    '0060600000' '2010080402' '3e5149453e' '00427f4000' '4261514946' '2141454b31' '1814127f10'
    '2745454539' '3c4a494930' '0171090503' '3649494936' '064949291e' '0036360000' '0056360000'
    '0814224100' '1414141414' '0041221408' '0201510906' '3249794136' '7e1111117e' '7f49494936'
    '3e41414122' '7f4141221c' '7f49494941' '7f09090101' '3e41415132' '7f0808087f' '00417f4100'
    '2040413f01' '7f08142241' '7f40404040' '7f0204027f' '7f0408107f' '3e4141413e' '7f09090906'
    '3e4151215e' '7f09192946' '4649494931' '01017f0101' '3f4040403f' '1f2040201f' '7f2018207f'
    '6314081463' '0304780403' '6151494543' '007f414100' '0204081020' '0041417f00' '0402010204'
    '4040404040' '0001020400' '2054545478' '7f48444438' '3844444420' '384444487f' '3854545418'
    '087e090102' '081454543c' '7f08040478' '00447d4000' '2040443d00' '007f102844' '00417f4000'
    '7c04180478' '7c08040478' '3844444438' '7c14141408' '081414187c' '7c08040408' '4854545420'
    '043f444020' '3c4040207c' '1c2040201c' '3c4030403c' '4428102844' '0c5050503c' '4464544c44'
    '0008364100' '00007f0000' '0041360800' '0201020402')

def glyph_rows(ch):
    """7 rows of 5 bits (bit4 = left column) for a printable ASCII char."""
    o = ord(ch) - 32
    cols = F57[o * 5:o * 5 + 5]
    return [sum(((cols[c] >> r) & 1) << (4 - c) for c in range(5)) for r in range(7)]

# ---------------------------------------------------------------- lang.dat
def unused(i):
    return 'Unused line %d (not read by the code)' % i

TEXTS = {
    0: 'Main menu', 1: 'Start game', 2: 'Settings', 4: 'Sound', 5: 'Help', 7: 'Instructions',
    8: 'Exit', 9: 'New game', 10: 'Select stage', 11: 'Start over? Your progress will be lost.',
    12: 'Yes', 13: 'No', 14: 'Rules', 15: 'About', 16: 'Controls',
    17: 'Rules: reach the exit flag at the end of every stage. Beat monsters for experience and '
        'collect cards to complete weapon sets.',
    18: 'About: placeholder build. Pictures, texts and music are simple stand-ins.',
    19: 'Controls:^4/6 or left/right: walk^2 or up: jump^8 or down: crouch^5 or fire: attack^'
        'Left soft key: pause  Right soft key: status',
    20: 'Instructions: walk right to the exit flag. 5 attacks, 2 jumps, 8 crouches.',
    21: 'Resume', 22: 'Main menu', 23: 'OK', 24: 'Cancel', 25: 'Back', 26: 'Delete', 27: 'Loading...',
    28: 'Press 5', 29: 'Quit the game?', 32: 'Left/right: volume', 33: 'Return to the main menu?',
    35: 'HP', 36: 'Attack', 37: 'Defense', 38: 'Critical', 40: 'Weapons', 43: 'EXP', 44: 'Equipped',
    45: 'Wood sword', 46: 'Fire blade', 47: 'Sea spear',
    48: 'Wood sword: the starting weapon. Always owned.',
    49: 'Fire blade: collect the six cards of set 1 to equip it.',
    50: 'Sea spear: collect the six cards of set 2 to equip it.',
    51: 'You found a card', 52: ' only % more cards to complete the ', 53: ' the * set is complete!',
    54: 'Tip: press 5 again during a swing to chain a combo.',
    55: 'Tip: health boxes give back 30 HP.',
    56: 'Tip: hit a gear with your weapon to work it.',
    57: 'Tip: bubbles of air keep the girl alive under water.',
    58: 'Tip: hold 5 as the deer, then let go to charge.',
    59: 'Tip: the exit flag ends the stage.',
    65: '1 Fire path', 66: '2 Forest', 67: '3 Sea', 68: '4 Guardian', 69: '5 Desert',
    70: '6 Rising fire', 71: '7 Deep forest', 72: '8 The chase',
    # NPC hints (class 17 npc / 32 button: texts[params[1]+1])
    73: 'Walk right with 6. Jump with 2, attack with 5.',
    74: 'Spikes ahead: jump over them with 2.',
    75: 'A monster! Press 5 several times to chain a combo.',
    76: 'A wolf and an eagle live in this forest.',
    77: 'Hit the gear with 5: it opens the gate for a few seconds.',
    78: 'The stone door opens when you wait in front of it.',
    79: 'Swim with the arrows. Touch the big bubbles to breathe.',
    81: 'The guardian is above. Reach the flag on the right to escape.',
    82: 'As the deer, hold 5 and let go to charge through the wall.',
    83: 'The fire rises! Climb up to the flag.',
    84: 'Hit the gear: the boulder rolls away.',
    85: 'A secret message appears when the box is gone.',
    86: 'Run! The screen moves on its own.',
    87: 'The boulder rolls when you come near.',
    # trailer (zone 133) and guardian zone (140)
    133: 'The forest is burning. I have to go.',
    134: 'The flag at the end of each path leads on.',
    140: 'The guardian falls. The way is open.',
    114: 'Stage clear', 115: 'Defeated', 116: 'Cards', 117: 'Cards (set complete)', 118: 'Max combo',
    119: 'Time', 120: 'm ', 121: 's', 122: 'Skip', 123: 'Continue?',
    124: 'Long ago a deer guarded the forest.', 125: 'One night a fire came.',
    126: 'The animals ran, the monsters woke.', 127: 'A young hunter took his wooden sword.',
    128: 'His journey begins.',
    129: 'Menu', 130: 'Status', 131: 'Game over', 132: 'Continue', 175: 'The end. Thank you for playing!',
    177: 'Main menu',
}

def lang_dat():
    out = []
    for i in range(178):
        t = TEXTS.get(i, unused(i))
        out.append(t.encode('utf-8') + b'\r\n')
    return b''.join(out)

# ---------------------------------------------------------------- BitMap.bin
CODE_CHARS = u'\u7b49\u7ea7'   # "等级" drawn by Level.drawLevelHud / drawStatsScreen

def bitmap_bin(chars):
    LH = 14
    pals = [(0xFFFFFF, 0x000000), (0xA0A0A0, 0x000000), (0xFFD800, 0x000000), (0x707070, 0x000000)]
    out = bytearray(struct.pack('>BBBB', LH, 5, 4, 3))
    for fg, ol in pals:
        out += struct.pack('>III', 0, fg, ol)
    glyphs = []
    for ch in sorted(chars):
        o = ord(ch)
        if o == 32:
            glyphs.append((o, 4, 1, bytes(LH)))
        elif 32 < o < 127:
            rows = glyph_rows(ch)
            w = 7
            px = [[0] * w for _ in range(LH)]
            for r in range(7):
                for c in range(5):
                    if (rows[r] >> (4 - c)) & 1:
                        px[4 + r][1 + c] = 1
            for r in range(LH):            # 1 px outline around the strokes
                for c in range(w):
                    if px[r][c] == 0 and any(0 <= r + dr < LH and 0 <= c + dc < w and px[r + dr][c + dc] == 1
                                             for dr in (-1, 0, 1) for dc in (-1, 0, 1)):
                        px[r][c] = 2
            glyphs.append((o, 6, w, bytes(v for row in px for v in row)))
        elif o > 127:                       # CJK placeholder: a 11x12 box, filled or hollow
            w = 12
            filled = o % 2 == 0
            px = bytearray(w * LH)
            for r in range(1, 13):
                for c in range(0, 11):
                    edge = r in (1, 12) or c in (0, 10)
                    px[r * w + c] = 1 if (edge or filled) else 0
            glyphs.append((o, 12, w, bytes(px)))
    out += struct.pack('>H', len(glyphs))
    for o, adv, w, px in glyphs:
        out += struct.pack('>HBB', o, adv, w) + px
    return bytes(out)

# ---------------------------------------------------------------- animation files (.ajo / .zif)
def style_pixels(w, h, style):
    """Colour indices: 1 fill, 2 outline, 3 glass fill (alpha), 4 white, 5 yellow."""
    if isinstance(style, tuple):            # ('glyph', char, colour, scale)
        _, ch, col, sc = style
        rows = glyph_rows(ch)
        px = bytearray(w * h)
        for r in range(7 * sc):
            for c in range(5 * sc):
                if (rows[r // sc] >> (4 - c // sc)) & 1:
                    px[r * w + c] = col
        return px
    px = bytearray(w * h)
    if style == 'clear':
        return px
    inner = {'solid': 1, 'alt': 1, 'hit': 2, 'glass': 3, 'hollow': 0, 'stripes': 1}[style]
    for y in range(h):
        for x in range(w):
            edge = x == 0 or y == 0 or x == w - 1 or y == h - 1
            v = 2 if edge else inner
            if style == 'stripes' and not edge and (x // 6) % 2:
                v = 3
            px[y * w + x] = v
    if style in ('solid', 'alt', 'hit') and w >= 8 and h >= 8:   # a white "eye" marks the facing side
        ey = 3 if style != 'alt' else 4
        for y in range(ey, ey + 2):
            for x in range(w - 5, w - 3):
                px[y * w + x] = 4
    if style == 'alt' and h >= 10:
        for x in range(1, w - 1):
            px[(h // 2) * w + x] = 2
    return px

def palette(rgb, v):
    out = []
    for p in range(v):
        r, g, b = (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255
        if p:                                # other palettes: rotate the channels
            r, g, b = [(g, b, r), (b, r, g)][(p - 1) % 2]
        fill = (r << 16) | (g << 8) | b
        ol = ((r // 2) << 16) | ((g // 2) << 8) | (b // 2)
        out += [0, 0xFF000000 | fill, 0xFF000000 | ol, 0x90000000 | fill, 0xFFFFFFFF, 0xFFFFD800]
    return out

def anim_file(rgb, anims, v=1):
    """anims: list of animations, each a list of steps (rect, attack_box, style, dur10ms)."""
    regions, fidx, steps_out = {}, {}, []
    order = []
    for steps in anims:
        for rect, fb, style, dur in steps:
            key = (rect[2] - rect[0], rect[3] - rect[1], style)
            if key not in regions:
                regions[key] = None
                order.append(key)
    # big glass panels reuse the top-left part of a larger glass region of the same file
    shared = {}
    for key in order:
        if key[2] == 'glass' and key[0] * key[1] > 6000:
            big = max((k for k in order if k[2] == 'glass' and k[0] >= key[0] and k[1] >= key[1]),
                      key=lambda k: k[0] * k[1])
            if big != key:
                shared[key] = big
    own = [k for k in order if k not in shared]
    best = None
    for sheet_w in range(max(k[0] for k in own), 513, 4):   # shelf packing, tallest first, smallest sheet
        x = y = shelf = 0
        pos = {}
        for key in sorted(own, key=lambda k: (-k[1], -k[0], str(k[2]))):
            w, h, _ = key
            if x + w > sheet_w:
                x, y, shelf = 0, y + shelf, 0
            pos[key] = (x, y)
            x += w
            shelf = max(shelf, h)
        if best is None or sheet_w * (y + shelf) < best[0] * best[1]:
            best = (sheet_w, y + shelf, pos)
    sheet_w, sheet_h, pos = best
    regions = dict(pos)
    for key, big in shared.items():
        regions[key] = pos[big]
    sheet = bytearray(sheet_w * sheet_h)
    for key, (sx, sy) in pos.items():
        w, h, style = key
        px = style_pixels(w, h, style)
        for r in range(h):
            sheet[(sy + r) * sheet_w + sx:(sy + r) * sheet_w + sx + w] = px[r * w:(r + 1) * w]
    def frame(step):
        rect, fb, style, dur = step
        w, h = rect[2] - rect[0], rect[3] - rect[1]
        sx, sy = regions[(w, h, style)]
        return (sx, sy, w, h, rect[0], rect[1]) + tuple(fb or (0, 0, 0, 0))
    frames = [frame(steps[0]) for steps in anims]     # global frame i = first frame of animation i
    for i, fr in enumerate(frames):
        fidx.setdefault(fr, i)
    for steps in anims:
        st = []
        for k, step in enumerate(steps):
            fr = frame(step)
            if k == 0:
                f = len(steps_out)
            else:
                if fr not in fidx:
                    fidx[fr] = len(frames)
                    frames.append(fr)
                f = fidx[fr]
            st.append((f, step[3]))
        steps_out.append(st)
    cols = palette(rgb, v)
    out = bytearray(struct.pack('>HHBB', sheet_w, sheet_h, v, 6))
    out += b''.join(struct.pack('>I', c) for c in cols)
    out += sheet
    out += struct.pack('>H', len(frames))
    for fr in frames:
        out += struct.pack('>10h', *fr)
    out += struct.pack('>H', len(steps_out))
    for st in steps_out:
        out += struct.pack('>H', len(st))
        for f, d in st:
            out += struct.pack('>HH', f, d)
    return bytes(out)

def sprite(rgb, n, rect, rects=None, attack=None, durs=None, style='solid', v=1, special=None, styles=None):
    """n animations of 3 steps; loops alternate two looks; attack anims get a box and the 'hit' look."""
    rects, attack, durs, special, styles = rects or {}, attack or {}, durs or {}, special or {}, styles or {}
    anims = []
    for a in range(n):
        if a in special:
            anims.append(special[a])
            continue
        r = rects.get(a, rect)
        fb = attack.get(a)
        if fb == 'body':
            fb = r
        d = durs.get(a, 13)
        st = 'hit' if fb and style == 'solid' else styles.get(a, style)
        small = (r[2] - r[0]) * (r[3] - r[1]) <= 4096
        look2 = 'alt' if (st == 'solid' and small) else st
        anims.append([(r, fb, st, d), (r, fb, look2, d), (r, fb, st, d)])
    return anim_file(rgb, anims, v)

def text_anim(chars, col, scale, x0, y0, dur):
    """One frame per char, drawn left to right from (x0,y0) (one step each)."""
    w, h = 5 * scale, 7 * scale
    return [((x0, y0, x0 + w, y0 + h), None, ('glyph', ch, col, scale), dur) for ch in chars]

HERO = (-12, -40, 12, 0)
SWING = (6, -36, 40, -8)
ATK = lambda ids, box: dict((i, box) for i in ids)
CLEAR = [((0, 0, 1, 1), None, 'clear', 13)] * 3

SPRITES = {
    # actors (class -> file: Level.spriteNames; enemy01/miludeer are .zif)
    'hero.ajo': sprite(0x3070E0, 22, HERO, attack=ATK(range(16, 22), SWING), durs={14: 14, 15: 20}),
    'girl.ajo': sprite(0xE070C0, 22, (-16, -24, 16, 0), attack=ATK(range(16, 22), (10, -22, 36, -4)),
                       durs={15: 20}),
    'miludeer.zif': sprite(0xC08040, 22, (-20, -40, 20, 0), attack=ATK((11, 14, 15), (14, -36, 44, -6)),
                           durs={9: 20}),
    'enemy01.zif': sprite(0x40A040, 20, (-14, -40, 14, 0), attack=ATK((5, 12, 14, 15, 16), (8, -34, 34, -10)),
                          durs={3: 20, 4: 20, 9: 20}),
    'enemy2.ajo': sprite(0x308060, 20, (-14, -30, 14, 0), attack=ATK((5, 12, 15, 16), (8, -26, 34, -6)),
                         durs={3: 20, 4: 20, 9: 20}),
    'wolf.ajo': sprite(0x808080, 20, (-20, -24, 20, 0), attack=ATK((3,), (16, -20, 80, -4)), durs={6: 20}),
    'eagle.ajo': sprite(0xA06030, 20, (-16, -12, 16, 12)),
    'enemy3.ajo': sprite(0x9040C0, 3, (-12, -24, 12, 0), attack={2: 'body'}),
    'box.ajo': sprite(0xB08850, 5, (-12, -24, 12, 0), rects={3: (-8, -16, 8, 0)}),
    'obstacle.ajo': sprite(0x705030, 3, (-12, -48, 12, 0)),
    'tile1actor.ajo': sprite(0x50A0A0, 1, (-16, -16, 16, 0), style='glass'),
    'grass.ajo': sprite(0x30C030, 1, (-16, -10, 16, 0)),
    'tile2actor.ajo': sprite(0x6090C0, 1, (-16, -16, 16, 0), style='glass'),
    'tile3actor.ajo': sprite(0xA07060, 5, (-12, -24, 12, 0)),
    'fire.ajo': sprite(0xFF6020, 3, (-8, -24, 8, 0), rects={2: (-120, -20, 120, 0)}, style='solid'),
    'tile1_actor_ai.ajo': sprite(0x60C0A0, 9, (-12, -24, 12, 0)),
    'checkpoint.ajo': sprite(0xFFE040, 2, (-8, -48, 8, 0)),
    'trailer.ajo': sprite(0x8080C0, 1, (-16, -32, 16, 0), style='glass'),
    'npc.ajo': sprite(0xE0C090, 2, (-12, -40, 12, 0)),
    'boss3.ajo': sprite(0x902020, 14, (-32, -24, 32, 24), attack=ATK((3, 4, 6), 'body'), durs={11: 30, 12: 15}),
    'box1.ajo': sprite(0xF0F0F0, 6, (0, -30, 24, 0), styles={0: 'glass', 1: 'glass', 2: 'glass'}),
    'trap1.ajo': sprite(0xC0C0C0, 3, (-8, -8, 8, 8), rects={0: (-4, -4, 4, 4), 1: (-3, -3, 3, 3)}),
    'trap3.ajo': sprite(0xD0D0D0, 1, (-10, -16, 10, 0)),
    'nail.ajo': sprite(0x909090, 4, (-8, -96, 8, 0), rects={3: (-16, -8, 16, 0)}, durs={1: 15, 2: 15}),
    'rock1.ajo': sprite(0x7A6A5A, 2, (-8, -48, 8, 0)),
    'gear1.ajo': sprite(0xD0A000, 3, (-10, -28, 10, 0)),
    'rock.ajo': sprite(0x6A5A4A, 5, (-16, -32, 16, 0), attack={2: 'body', 3: 'body'}),
    'scorpion.ajo': sprite(0xC05000, 4, (-14, -16, 14, 0)),
    'boss1.ajo': sprite(0x600080, 4, (-40, -48, 40, 0), attack=ATK(range(4), 'body')),
    'button.ajo': sprite(0x40C0FF, 12, (-10, -20, 10, 0), rects={11: (-20, -20, 20, 20)}, style='solid'),
    'bubble.ajo': sprite(0xA0E0FF, 1, (-6, -12, 6, 0), style='glass'),
    'bubble2.ajo': sprite(0xC0F0FF, 1, (-24, -48, 24, 0), style='glass'),
    # shared per level
    'weapon.ajo': sprite(0xFFFF80, 8, (-4, -4, 4, 4)),
    'blood.ajo': sprite(0xE00000, 4, (-10, -10, 10, 10), style='glass', durs={0: 10}),
    'number.ajo': anim_file(0xFFFFFF, [[(( 0, 0, 10, 14), None, ('glyph', str(d % 10), 4 if d < 10 else 5, 2), 20)] * 3
                                       for d in range(20)] + [[((0, 0, 10, 14), None, ('glyph', 'x', 5, 2), 20)] * 3]),
    'effect.zif': sprite(0xFFFFFF, 63, (6, -36, 40, -8), style='glass', v=3,
                         rects={0: (-16, -16, 16, 0)}, special=dict((a, CLEAR) for a in range(19, 63))),
    'blood1.zif': sprite(0xFFFFFF, 1, (0, 0, 32, 32), style='glass'),
    'lvlup.zif': sprite(0xFFE000, 1, (-20, -20, 20, 0), style='glass', durs={0: 40}),
    'character.ajo': sprite(0x80A0FF, 7, (0, -70, 48, 0), rects={6: (0, -80, 240, 0)},
                            style='glass'),
    'item.ajo': sprite(0xF0C040, 6, (-14, -28, 14, 0)),
    'miluUI02.ajo': sprite(0x4060A0, 1, (-30, -60, 30, 0), style='glass'),
    'miluUI03.zif': sprite(0xC0C0C0, 5, (46, 34, 140, 52), rects={4: (-80, -12, 80, 0)}, style='hollow'),
    'newUI.zif': sprite(0x40A0FF, 18, (0, 56, 23, 264), v=2, style='glass',
                        rects={1: (-6, -4, 6, 4), 2: (-6, -4, 6, 4), 3: (-4, -6, 4, 0), 4: (-4, -6, 4, 0),
                               5: (0, 62, 4, 262), 6: (0, 62, 4, 262), 7: (0, 0, 23, 56), 8: (0, 0, 23, 56),
                               10: (-6, -4, 6, 4), 11: (-6, -4, 6, 4), 12: (-4, -6, 4, 0), 13: (-4, -6, 4, 0),
                               14: (0, 62, 4, 222), 15: (0, 62, 4, 222), 16: (0, 0, 23, 56), 17: (0, 0, 23, 56),
                               9: (0, 56, 23, 224)}),
    # menus and screens
    'miluUI01.zif': sprite(0x2050A0, 17, (-4, -8, 4, 0), style='glass',
                           rects={0: (-20, -20, 20, 0), 3: (-25, -8, 25, 0), 4: (-40, -80, 40, 0),
                                  5: (-80, -70, 80, 0), 6: (-20, -20, 20, 0), 7: (-40, -10, 40, 0),
                                  8: (-110, -100, 110, 100), 9: (-100, -40, 100, 0), 14: (-80, -1, 80, 15),
                                  15: (-80, -1, 80, 15), 16: (-60, -82, 60, 0)}),
    'UImap01.ajo': sprite(0x3080C0, 14, (0, -54, 148, 0), style='stripes',
                          rects={12: (0, -20, 30, 0), 13: (-15, -20, 15, 0)}),
    'menu.ajo': anim_file(0x204080, [[((-100, -20, 100, 30), None, 'glass', 15),
                                      ((-100, -50, 100, 65), None, 'glass', 15),
                                      ((-100, -70, 100, 80), None, 'glass', 15)],
                                     [((-80, -1, 80, 15), None, 'glass', 15)] * 3]),
    'leaf.ajo': sprite(0x60C040, 1, (-3, -3, 3, 3)),
    'splash_1.zif': sprite(0x204060, 1, (20, 2, 220, 28), style='glass'),
    'gameover.zif': sprite(0x800000, 1, (-60, -100, 60, -20), style='glass'),
    'theend.zif': sprite(0xE0C060, 1, (-60, -50, 60, 40), style='glass'),
}
for i, c in enumerate((0xC04040, 0x40C040, 0x4040C0, 0xC0C040, 0xC040C0)):
    SPRITES['cg%d.zif' % (i + 1)] = sprite(c, 1, (-60, -120, 60, -30), style='glass')

# tile sets: tile t = frame t (255 tiles); 0 background, 1 ground, 2 decoration mark, others = ground
THEMES = {0: 0x803020, 1: 0x306020, 2: 0x204080, 3: 0x505050, 4: 0xA08040, 5: 0xFFFFFF}

def tile_pixels(kind, rgb):
    px = bytearray(256)
    for y in range(16):
        for x in range(16):
            if kind == 0:
                v = 6 if (x, y) in ((0, 0), (8, 8)) else 1
            elif kind == 1:
                v = 3 if (x == 0 or y == 0) else (4 if (x == 15 or y == 15) else 2)
            else:
                v = 5 if abs(x - 7.5) + abs(y - 7.5) < 3 else 0
            px[y * 16 + x] = v
    return px

def tileset(theme):
    rgb = THEMES[theme]
    out = bytearray(struct.pack('>HHBB', 48, 16, 2, 7))
    for p in range(2):
        r, g, b = (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255
        if p:
            r, g, b = g, b, r
        dark = lambda k: ((r * k // 8) << 16) | ((g * k // 8) << 8) | (b * k // 8)
        out += struct.pack('>7I', 0, 0xFF000000 | dark(2), 0xFF000000 | dark(6), 0xFF000000 | dark(8),
                           0xFF000000 | dark(4), 0xFFFFFFFF, 0xFF000000 | dark(4))
    rows = [tile_pixels(k, rgb) for k in range(3)]
    for y in range(16):
        for k in range(3):
            out += rows[k][y * 16:(y + 1) * 16]
    out += struct.pack('>H', 255)
    for t in range(255):
        out += struct.pack('>10h', 16 * min(t, 1) if t < 2 else (32 if t == 2 else 16), 0, 16, 16, 0, 0, 0, 0, 0, 0)
    out += struct.pack('>HHHH', 1, 1, 0, 100)
    return bytes(out)

# ---------------------------------------------------------------- PNG and MIDI
def png(w, h, pixel):
    raw = b''.join(b'\x00' + b''.join(struct.pack('>BBB', *pixel(x, y)) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def logo(rgb, label):
    """120x60 splash logo: a coloured panel with a white frame and the label in 3x scaled 5x7 letters."""
    x0 = (120 - (len(label) * 6 - 1) * 3) // 2
    def px(x, y):
        if x < 2 or y < 2 or x > 117 or y > 57:
            return (255, 255, 255)
        c, r = (x - x0) // 3, (y - 20) // 3
        if 0 <= r < 7 and 0 <= c < len(label) * 6 and c % 6 < 5 and x >= x0:
            if (glyph_rows(label[c // 6])[r] >> (4 - c % 6)) & 1:
                return (255, 255, 255)
        return rgb
    return png(120, 60, px)

def midi(program, notes, tempo=500000):
    ev = bytearray(b'\x00\xff\x51\x03' + struct.pack('>I', tempo)[1:] + bytes((0, 0xC0, program)))
    for n in notes:
        ev += bytes((0, 0x90, n, 96, 0x83, 0x60, 0x80, n, 0))      # quarter note (480 ticks)
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(ev)) + bytes(ev)

MUSIC = {
    'menu.mid': (0, [60, 64, 67, 72, 67, 64, 60, 55]), 'onfire.mid': (29, [57, 60, 64, 57, 62, 65, 69, 62]),
    'forest.mid': (73, [67, 69, 71, 74, 71, 69, 67, 62]), 'sea.mid': (11, [60, 62, 64, 67, 69, 67, 64, 62]),
    'boss.mid': (48, [45, 48, 45, 51, 45, 48, 52, 51]), 'sand.mid': (24, [62, 65, 67, 69, 67, 65, 62, 60]),
}

# ---------------------------------------------------------------- maps and scenes
T = 16

def map_file(cols, rows, solids, theme):
    solid = bytearray(cols * rows)
    for c1, r1, c2, r2 in solids:
        for r in range(r1, r2 + 1):
            for c in range(c1, c2 + 1):
                solid[r * cols + c] = 1
    out = bytearray(struct.pack('>hhbbbb', cols, rows, T, T, theme, 5))
    for i in range(cols * rows):                       # layer 0: ground tile 1 / background tile 0 everywhere
        out += struct.pack('>H', 2 if solid[i] else 1)
    for i in range(cols * rows):                       # layer 1: a sparse mark on empty cells
        c, r = i % cols, i // cols
        out += struct.pack('>H', 3 if (not solid[i] and c % 8 == 4 and r % 6 == 3) else 0)
    for i in range(0, cols * rows, 2):
        hi = solid[i + 1] if i + 1 < cols * rows else 0
        out.append(solid[i] | (hi << 4))
    return bytes(out)

# class -> sprite file (Level.spriteNames)
NAMES = ['TrailerCamera', 'hero', 'enemy01', 'enemy2', 'wolf', 'eagle', 'enemy3', 'box', 'obstacle',
         'tile1actor', 'grass', 'tile2actor', 'tile3actor', 'fire', 'tile1_actor_ai', 'checkpoint', 'trailer',
         'npc', 'boss3', 'box1', 'girl', 'trap1', 'trap3', 'nail', 'rock1', 'gear1', 'gear1', 'nail', 'rock',
         'scorpion', 'miludeer', 'boss1', 'button', 'bubble', 'bubble2', 'fire', 'box']
RECTS = {  # body rect per class (anim 0) used for default `area` values (same numbers as SPRITES)
    1: HERO, 2: (-14, -40, 14, 0), 3: (-14, -30, 14, 0), 4: (-20, -24, 20, 0), 5: (-16, -12, 16, 12),
    6: (-12, -24, 12, 0), 7: (-12, -24, 12, 0), 8: (-12, -48, 12, 0), 9: (-16, -16, 16, 0),
    10: (-16, -10, 16, 0), 11: (-16, -16, 16, 0), 12: (-12, -24, 12, 0), 13: (-8, -24, 8, 0),
    14: (-12, -24, 12, 0), 15: (-8, -48, 8, 0), 16: (-16, -32, 16, 0), 17: (-12, -40, 12, 0),
    18: (-32, -24, 32, 24), 19: (0, -30, 24, 0), 20: (-16, -24, 16, 0), 21: (-8, -8, 8, 8),
    22: (-10, -16, 10, 0), 23: (-16, -8, 16, 0), 24: (-8, -48, 8, 0), 25: (-10, -28, 10, 0),
    26: (-10, -28, 10, 0), 27: (-8, -96, 8, 0), 28: (-16, -32, 16, 0), 29: (-14, -16, 14, 0),
    30: (-20, -40, 20, 0), 31: (-40, -48, 40, 0), 32: (-10, -20, 10, 0), 33: (-6, -12, 6, 0),
    34: (-24, -48, 24, 0), 35: (-120, -20, 120, 0), 36: (-12, -24, 12, 0)}

def A(cls, x, y, anim=0, flags=0, area=None, params=()):
    if area is None:
        r = RECTS[cls]
        area = (x + r[0], y + r[1], x + r[2], y + r[3]) if not flags & 1 else (x - r[2], y + r[1], x - r[0], y + r[3])
    return (cls, x, y, anim, flags, tuple(area), tuple(params))

def npc(x, y, text, w=56):
    return A(17, x, y, area=(x - w, y - 48, x + w, y), params=(-1, text - 1))

def exit_flag(x, y):
    return A(15, x, y, area=(x - 24, y - 64, x + 24, y))

def scene(map_index, actors, zones=()):
    out = bytearray(struct.pack('>ibh', 0, map_index, len(actors)))
    for cls, x, y, anim, flags, area, params in actors:
        out += struct.pack('>bh', 0, cls)
        out += struct.pack('>hhbb4hb', x, y, anim, flags, *area, len(params))
        out += b''.join(struct.pack('>h', p) for p in params)
    out += struct.pack('>bb', len(zones), 0)
    for zone_id, tracks in zones:
        out += struct.pack('>hb', zone_id, len(tracks))
        for actor_id, keys in tracks:
            out += struct.pack('>hb', actor_id, len(keys))
            for k in keys:                            # (ms, anim, portrait, x, y, flags, line)
                out += struct.pack('>hbBhhbb', *k)
    return bytes(out)

FLOOR = 288                                   # top of the floor rows 18-19 in 20-row maps
def box_map(cols, extra, rows=20):
    return [(0, rows - 2, cols - 1, rows - 1), (0, 0, 0, rows - 1), (cols - 1, 0, cols - 1, rows - 1)] + extra

ENEMY01 = lambda kind, hp, dmg: (0, -1, 40, 40, -1, 50, 50, -1, 25, hp, kind, dmg)
STAGES = {}

# stage 0 (map 0, 64x20): basics - enemy01, health box, card 21, spikes, hints, exit
STAGES[0] = (0, 0, box_map(64, [(20, 16, 25, 17), (26, 14, 30, 17), (40, 16, 41, 17)]), [
    A(1, 40, FLOOR, params=(0,)),
    npc(96, FLOOR, 73),
    A(7, 200, FLOOR, anim=3, params=(-1,)),
    npc(244, FLOOR, 75, w=36),
    A(2, 290, FLOOR, params=ENEMY01(0, 120, 8)),
    A(19, 352, 256, anim=4, params=(21,)),
    npc(560, FLOOR, 74),
    A(23, 600, FLOOR, anim=3, params=(-1, 0, 10)),
    A(2, 760, FLOOR, params=ENEMY01(1, 160, 10)),
    A(7, 840, FLOOR, anim=3, params=(-1,)),
    exit_flag(980, FLOOR)], ())

# stage 1 (map 1, 80x20): wolf, eagle, enemy2, gear 25 -> gate 27, stone door 24, trap1, trap3, scorpion
STAGES[1] = (1, 1, box_map(80, [(14, 16, 19, 17), (40, 0, 40, 11), (62, 0, 62, 14)]), [
    A(1, 40, FLOOR, params=(0,)),
    npc(100, FLOOR, 76),
    A(19, 256, 256, anim=4, params=(22,)),
    A(4, 330, FLOOR, params=(0, -1, 30, 30, -1, 100, 8)),
    A(21, 460, 232, params=(3, 8, 20, 160, 15)),
    npc(540, FLOOR, 77),
    A(25, 628, FLOOR, params=(7,)),
    A(27, 648, FLOOR, params=(4000,)),
    A(7, 700, FLOOR, anim=3, params=(-1,)),
    A(5, 780, 200, area=(700, 180, 860, FLOOR), params=(0, -1, 3000, 12)),
    A(19, 740, FLOOR, anim=4, params=(23,)),
    A(22, 840, FLOOR, params=(0, 2, 40, 40, 15)),
    A(29, 920, FLOOR, params=(60, 2, 30, 30)),
    npc(960, FLOOR, 78),
    A(24, 1000, FLOOR, area=(900, 224, 990, FLOOR), params=(800,)),
    A(3, 1120, FLOOR, params=(0, -1, 20, 20, -1, -1, -1, -1, -1, 150, -1, 8)),
    exit_flag(1240, FLOOR)], ())

# stage 2 (map 2, 60x20, sea): the girl swims; bubbles 33, air pockets 34, card 24
STAGES[2] = (2, 2, box_map(60, [(0, 0, 59, 0), (18, 1, 19, 8), (34, 12, 35, 17), (46, 1, 47, 9)]), [
    A(20, 48, 200, params=(0,)),
    A(17, 96, FLOOR, area=(40, 120, 160, FLOOR), params=(-1, 78)),
    A(33, 150, 160), A(33, 400, 120), A(33, 700, 200),
    A(34, 250, 120), A(34, 480, 260), A(34, 680, 120), A(34, 860, 200),
    A(19, 560, 120, anim=4, params=(24,)),
    A(7, 620, 270, anim=3, params=(-1,)),
    A(15, 920, FLOOR, area=(896, 32, 944, FLOOR))], ())

# stage 3 (map 3, 40x20): boss3 with its two locked rocks as hands; its death releases item 4 (zone 0)
STAGES[3] = (3, 3, box_map(40, [(6, 16, 9, 17), (30, 16, 33, 17)]), [
    A(1, 48, FLOOR, params=(0,)),
    A(18, 320, FLOOR - 96, params=(4,)),
    A(28, 200, FLOOR, flags=4, params=(6, 20)),
    A(28, 440, FLOOR, flags=5, params=(-6, 20)),
    A(0, 320, 160, area=(0, 0, 0, 0), params=(0, 0)),
    npc(96, FLOOR, 81),
    A(7, 128, 256, anim=3, params=(-1,)),
    exit_flag(600, FLOOR)],
    ((140, ((4, ((0, 0, 0, 320, 160, 0, -1), (1500, 0, 0, 320, 160, 0, 0))),)),))

# stage 4 (map 4, 70x20, desert): deer stage - hero params[0]>0 + miludeer; obstacle 8, boxes 7/12, cards 31/32
STAGES[4] = (4, 4, box_map(70, [(22, 16, 27, 17), (44, 0, 44, 14)]), [
    A(1, 48, FLOOR, params=(3000, 1)),
    A(30, 48, FLOOR, params=(3000, 1)),
    npc(110, FLOOR, 82),
    A(7, 250, FLOOR, params=(-1,)),
    A(12, 300, FLOOR),
    A(19, 376, 256, anim=5, params=(31,)),
    A(7, 600, FLOOR, anim=3, params=(-1,)),
    A(8, 712, FLOOR, area=(560, 224, 740, FLOOR)),
    A(19, 800, FLOOR, anim=5, params=(32,)),
    exit_flag(1080, FLOOR)], ())

# stage 5 (map 5, 72x50): vertical auto-scroll - class 35 anim 2 over steps 1-3 starts it, a staircase of 20 solid
# steps (2 rows higher and 3 columns further right each) up to the flag on the top ledge
STEPS = [(4 + 3 * k, 48 - 2 * k, 6 + 3 * k, 47) for k in range(1, 21)] + [(67, 8, 70, 47)]
STAGES[5] = (5, 0, box_map(72, STEPS, rows=50), [
    A(1, 48, 768, params=(0,)),
    A(35, 232, 672, anim=2, params=(192,)),
    A(17, 80, 768, area=(24, 720, 104, 768), params=(-1, 82)),
    A(19, 556, 448, anim=5, params=(33,)),
    A(7, 808, 288, anim=3, params=(-1,)),
    A(15, 1104, 128, area=(1072, 64, 1136, 128))], ())

# stage 6 (map 6, 80x20): gear 26 -> rock 28, free rock 28, enemy3, class 14 (anim 6), box 36 -> locked
# button 32, decorations 9/10/11/13/16, cards 25, 26, 34
STAGES[6] = (6, 1, box_map(80, [(12, 16, 17, 17), (33, 16, 33, 17), (60, 16, 60, 17), (70, 16, 75, 17)]), [
    A(1, 40, FLOOR, params=(0,)),
    npc(90, FLOOR, 84),
    A(26, 360, FLOOR, params=(3,)),
    A(28, 460, FLOOR, params=(8, 20)),
    A(36, 650, FLOOR, params=(5,)),
    A(32, 700, FLOOR, flags=4, area=(660, 200, 740, FLOOR), params=(-1, 84)),
    A(6, 560, FLOOR, params=(0, 2, 30, 30)),
    A(14, 420, FLOOR, anim=6),
    A(28, 860, FLOOR, area=(790, 200, 850, FLOOR), params=(8, 20)),
    npc(770, FLOOR, 87, w=30),
    A(19, 224, 256, anim=4, params=(25,)),
    A(19, 600, FLOOR, anim=4, params=(26,)),
    A(19, 1160, 256, anim=5, params=(34,)),
    A(7, 1000, FLOOR, anim=3, params=(-1,)),
    A(9, 120, 200, params=(-1, 0)), A(10, 160, FLOOR), A(11, 1060, 200, params=(-1, -1)),
    A(13, 1080, FLOOR, params=(-1, 0)), A(16, 280, FLOOR),
    exit_flag(1240, FLOOR)], ())

# stage 7 (map 7, 100x20): boss1 auto-scroll (camera moves right 8 px per tick), cards 35/36, exit at the end
STAGES[7] = (7, 3, box_map(100, [(30, 16, 31, 17), (80, 16, 81, 17)]), [
    A(1, 100, FLOOR, params=(0,)),
    A(31, 20, FLOOR),
    npc(140, FLOOR, 86),
    A(19, 600, FLOOR, anim=5, params=(35,)),
    A(7, 1000, FLOOR, anim=3, params=(-1,)),
    A(19, 1200, FLOOR, anim=5, params=(36,)),
    exit_flag(1560, FLOOR)], ())

# stage 8 (map 8, 40x20): the trailer - one zone started by item 1 touching the hero; ends into stage 0
STAGES[8] = (8, 4, box_map(40, [(32, 15, 35, 17)]), [
    A(1, 48, FLOOR, params=(0,)),
    A(0, 48, FLOOR, area=(0, 0, 640, 320), params=(0, 0))],
    ((133, ((1, ((0, 0, 0, 168, 160, 8, -1), (3000, 0, 0, 448, 160, 0, -1), (4500, 0, 0, 448, 160, 0, -1))),
            (0, ((0, 1, 0, 48, FLOOR, 14, -1), (3000, 0, 0, 448, FLOOR, 6, 0), (4500, 0, 0, 448, FLOOR, 6, 1))))),))

MAP_SIZES = {0: (64, 20), 1: (80, 20), 2: (60, 20), 3: (40, 20), 4: (70, 20), 5: (72, 50), 6: (80, 20), 7: (100, 20),
             8: (40, 20)}

# ---------------------------------------------------------------- main
def main():
    os.makedirs(OUT, exist_ok=True)
    lang = lang_dat()
    put('lang.dat', lang)
    chars = set(chr(c) for c in range(32, 127)) | set(lang.decode('utf-8')) | set(CODE_CHARS)
    chars -= set('\r\n')
    put('BitMap.bin', bitmap_bin(chars))
    for name, data in sorted(SPRITES.items()):
        put(name, data)
    tilesets = set()
    for n, (map_index, theme, solids, actors, zones) in sorted(STAGES.items()):
        cols, rows = MAP_SIZES[n]
        put('level%d.map' % map_index, map_file(cols, rows, solids, theme))
        tilesets |= {theme, 5}
        put('LEVEL_%d.scene' % n, scene(map_index, actors, zones))
    for t in sorted(tilesets):
        put('tileSet0%d_%dX%d.zif' % (t, T, T), tileset(t))
    put('mobile.png', logo((40, 120, 220), 'MOBILE'))
    put('hand.png', logo((220, 160, 40), 'HAND'))
    put('zed.png', logo((60, 180, 80), 'ZED'))
    put('hun.png', png(16, 16, lambda x, y: (200, 40, 40) if 3 < x < 12 and 3 < y < 12 else (40, 40, 40)))
    put('m_bg.png', png(240, 640, lambda x, y: (20 + y // 8, 40 + y // 6, 120 + y // 6) if (y // 40) % 2
                        else (30 + y // 8, 60 + y // 6, 140 + y // 6)))
    for name, (prog, notes) in sorted(MUSIC.items()):
        put(name, midi(prog, notes))

if __name__ == '__main__':
    main()
