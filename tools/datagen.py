#!/usr/bin/env python3
"""Generates the game's data files from the readable sources in data/ and the tools/ modules.

Usage: python3 tools/datagen.py OUTDIR        (run by the build, phase generate-resources)
       python3 tools/datagen.py --splash-literals   (prints SplashCanvas's three literals)

Writes into OUTDIR (the jar root):
  2.pak 3.pak 4.pak   the resource packs read by ImageCache (format below)
  N.png               cut-scene pictures (GameScreen.imageNames)
  s.dia Words.dat     texts (tools/texts.py)
  bz_levelN.dia       level scripts (tools/levels.py)
  splash.bin          the encrypted splash logo (data/splash.txt)

Pack format (ImageCache.openPack/openPackEntry, big-endian):
  u16 N, then N+1 s32 absolute offsets T[0..N]; entry i occupies bytes [T[i], T[i+1]).
  Entry = type byte + payload. An id is pack (id >> 10) and index (id & 0x3FF), index <= 127.
  Types written: 1 PNG, 4 sprite (Sprite2), 5 indexed PNG (palette at byte 41), 7 sound stream,
  125 data stream; unused indexes get a 1-byte filler entry (type 0).
"""
import hashlib
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
DATA = os.path.join(ROOT, 'data')
sys.path.insert(0, HERE)

SINE_ID = 2102
RULES_ID = 2093
RULES_MIN = 415


def fail(msg):
    sys.exit('datagen: ' + msg)


def read_lines(name):
    """Yields (line number, fields) of a data file, without comments and blank lines."""
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        for n, line in enumerate(f, 1):
            fields = line.split('#', 1)[0].split()
            if fields:
                yield n, fields


def size(text):
    w, h = text.split('x')
    return int(w), int(h)


# ---- PNG ----

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, palette, index=0):
    """Indexed 8-bit PNG of one colour (palette[index]); PLTE right after IHDR (bytes 33..)."""
    plte = b''.join(struct.pack('>I', c)[1:] for c in palette)
    raw = (b'\0' + bytes([index]) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def art():
    """data/art.txt -> ({id: entry}, {file name: bytes})."""
    entries, files = {}, {}
    for n, f in read_lines('art.txt'):
        name, kind, (w, h), colours = f[0], int(f[1]), size(f[2]), f[3]
        index = 0
        if ':' in colours:
            colours, index = colours.split(':')
            index = int(index)
        palette = [int(c, 16) for c in colours.split(',')]
        if kind not in (1, 5) or index >= len(palette):
            fail('art.txt:%d: bad line' % n)
        data = png(w, h, palette, index)
        if name.isdigit():
            entries[int(name)] = bytes([kind]) + data
        else:
            files[name] = data
    return entries, files


# ---- sprites (Sprite2's constructor) ----

def sprite(seqs, sheet, w, h, anchors, detail=(), ticks=4, accent=None):
    """An external-image Sprite2 def (type byte included): frame 0 = cell 0 (WxH of image 0,
    centred on the pivot) + the anchor parts; frame 1 = a small cell of the accent image."""
    x0, y0 = -(w // 2), -(h // 2)
    images = [sheet] + ([accent] if detail else [])
    cells = [(0, 0, 0, w, h)]
    parts = [[(0, x0, y0, 0)]]
    cols = min(anchors, 4) or 1
    rows = (anchors + cols - 1) // cols or 1
    for k in range(anchors):
        parts[0].append((0, x0 + (2 * (k % cols) + 1) * w // (2 * cols),
                         y0 + (2 * (k // cols) + 1) * h // (2 * rows), 0xFF))
    boxes = [(x0, y0, x0 + w, y0 + h)]
    if detail:
        dw, dh = max(w // 2, 1), max(h // 4, 1)
        cells.append((1, 0, 0, dw, dh))
        parts.append([(0, -(dw // 2), -(dh // 2), 1)])
        boxes.append((-(dw // 2), -(dh // 2), dw - dw // 2, dh - dh // 2))
    b = bytearray([4, 1, len(images)])                      # type 4, external, image count
    for i in images:
        b += struct.pack('>h', i)
    b += struct.pack('>4hb', x0, y0, x0 + w, y0 + h, 0)     # bounds, flags
    b += struct.pack('>H', len(cells))
    for c in cells:
        b += bytes(c)
    b += struct.pack('>bh', 1, 0)                           # mode 1: one palette short, no frame flags
    b += struct.pack('>H', len(parts))
    for p in parts:
        b += struct.pack('>b', len(p))
        for flags, dx, dy, cell in p:
            b += struct.pack('>bbbB', flags, dx, dy, cell)
    b += struct.pack('>H', seqs)
    for s in range(seqs):
        frame = 1 if s in detail else 0
        b += struct.pack('>bBBb', 1, frame, ticks, 0) + struct.pack('>4h', *boxes[frame])
    return bytes(b)


def sprites(map_defs, map_anchors):
    entries, accent, sheets = {}, None, set()
    for n, f in read_lines('sprites.txt'):
        if f[0] == 'accent':
            accent = int(f[1])
            continue
        opts = dict(o.split('=') for o in f[5:])
        detail = tuple(int(s) for s in opts['detail'].split(',')) if 'detail' in opts else ()
        ticks = int(opts.get('ticks', 4))
        sheet, (w, h), anchors = int(f[2]), size(f[3]), int(f[4])
        if not (0 < w < 128 and 0 < h < 128 and 0 <= anchors <= 16 and 0 < ticks < 256):
            fail('sprites.txt:%d: size, anchors (Sprite3 has 16 children) or ticks out of range' % n)
        sheets.add(sheet)
        if detail:
            sheets.add(accent)
        if f[0] == 'maps':
            for i, seqs in sorted(map_defs.items()):
                entries[i] = sprite(seqs, sheet, w, h, map_anchors.get(i, anchors), detail, ticks, accent)
        else:
            entries[int(f[0])] = sprite(int(f[1]), sheet, w, h, anchors, detail, ticks, accent)
    return entries, sheets


# ---- sounds: WAV, PCM 16-bit signed little-endian, mono, 8 kHz ----

def wav(notes, rate=8000, amp=4000):
    pcm = bytearray()
    for freq, ms in notes:
        count = rate * ms // 1000
        fade = rate // 250
        for i in range(count):
            v = 0
            if freq:
                v = amp if (i * freq * 2 // rate) % 2 == 0 else -amp
                v = v * min(i, count - 1 - i, fade) // fade
            pcm += struct.pack('<h', v)
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate * 2, 2, 16)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(pcm)) + pcm
    return b'RIFF' + struct.pack('<I', len(body)) + body


def sounds():
    entries = {}
    for n, f in read_lines('sounds.txt'):
        notes = [tuple(int(v) for v in note.split('/')) for note in f[1:]]
        entries[int(f[0])] = b'\x07' + wav(notes)
    return entries


# ---- sine table: 91 x s16, sin(0..90 degrees) in Q14 (16384 = 1.0), read by MathUtil ----

def sine():
    import math
    return b'\x7d' + b''.join(struct.pack('>h', int(round(16384 * math.sin(math.radians(a)))))
                              for a in range(91))


# ---- splash (SplashCanvas.verifyAndDecrypt) ----

def splash_config():
    return dict((f[0], f[1:]) for n, f in read_lines('splash.txt'))


def scramble(text):
    """The inverse of SplashCanvas.unscrambleString: c = (c' ^ i) + 1."""
    return ''.join(chr(((ord(c) ^ i) + 1) & 0xFFFF) for i, c in enumerate(text))


def java_literal(text):
    out = ''
    for c in text:
        out += c if 32 <= ord(c) < 127 and c not in '"\\' else '\\u%04x' % ord(c)
    return '"' + out + '"'


def rc4(key, data):
    s = list(range(256))
    j = 0
    for i in range(256):
        j = (j + s[i] + key[i % len(key)]) & 0xFF
        s[i], s[j] = s[j], s[i]
    out, i, j = bytearray(), 0, 0
    for b in data:
        i = (i + 1) & 0xFF
        j = (j + s[i]) & 0xFF
        s[i], s[j] = s[j], s[i]
        out.append(b ^ s[(s[i] + s[j]) & 0xFF])
    return bytes(out)


def encrypt(key, salt, payload):
    """[0x02][7 salt] + RC4(SHA1(salt + key)) of [u32 len][u32 -1][payload][SHA1(header + body)]."""
    head = b'\x02' + salt
    body = struct.pack('>Ii', len(payload), -1) + payload
    work = body + hashlib.sha1(head + body).digest()
    return head + rc4(hashlib.sha1(salt + key).digest(), work)


def splash():
    c = splash_config()
    key = c['key0'][0].encode('ascii') + c['key1'][0].encode('ascii')
    salt = bytes.fromhex(c['salt'][0])
    if len(key) != 16 or len(salt) != 7 or not c['name'][0].startswith('/'):
        fail('splash.txt: need an absolute name, two 8-character keys and 7 salt bytes')
    w, h = size(c['image'][0])
    return c['name'][0][1:], encrypt(key, salt, png(w, h, [int(c['image'][1], 16)]))


def splash_literals():
    c = splash_config()
    for i, k in enumerate(('name', 'key1', 'key0')):
        print('tmp[%d] = unscrambleString(%s);' % (i, java_literal(scramble(scramble(c[k][0])))))


# ---- packs ----

def pack(entries):
    n = max(entries) + 1
    table, data = [], b''
    start = 2 + 4 * (n + 1)
    for i in range(n):
        table.append(start + len(data))
        data += entries.get(i, b'\0')
    table.append(start + len(data))
    return struct.pack('>H', n) + b''.join(struct.pack('>i', t) for t in table) + data


def main(out):
    import texts
    import levels
    import maps

    entries = {}

    def add(source, new):
        for i, e in new.items():
            if i in entries:
                fail('id %d given twice (%s)' % (i, source))
            if i >> 10 not in (2, 3, 4) or i & 0x3FF > 127:
                fail('id %d: pack 2-4 and index <= 127 only (%s)' % (i, source))
            entries[i] = e

    images, files = art()
    add('data/art.txt', images)
    defs, sheets = sprites(dict(maps.SPRITE_DEFS), dict(getattr(maps, 'SPRITE_ANCHORS', {})))
    add('data/sprites.txt', defs)
    add('data/sounds.txt', sounds())
    add('sine table', {SINE_ID: sine()})
    rules = levels.rules()
    if len(rules) < RULES_MIN:
        fail('levels.rules(): %d bytes, need >= %d' % (len(rules), RULES_MIN))
    add('levels.rules()', {RULES_ID: b'\x7d' + rules})
    add('maps.entries()', maps.entries())
    add('maps.TILESETS', dict((i, b'\x01' + png(w, h, [0x8FBF6F])) for i, (w, h) in maps.TILESETS.items()))
    for s in sheets:
        if entries.get(s, b'\0')[0] != 1:
            fail('sprite sheet %d is not a type-1 image' % s)

    for source in (texts.files(), levels.files()):
        for name, data in source.items():
            if name in files:
                fail('file %s given twice' % name)
            files[name] = data
    name, data = splash()
    files[name] = data
    for p in (2, 3, 4):
        files['%d.pak' % p] = pack(dict((i & 0x3FF, e) for i, e in entries.items() if i >> 10 == p))

    os.makedirs(out, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(out, name), 'wb') as f:
            f.write(data)
    print('datagen: %d files, %d pack entries -> %s' % (len(files), len(entries), out))


if __name__ == '__main__':
    if sys.argv[1:] == ['--splash-literals']:
        splash_literals()
    elif len(sys.argv) == 2:
        main(sys.argv[1])
    else:
        fail(__doc__.split('\n')[2])
