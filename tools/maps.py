#!/usr/bin/env python3
"""Builds the serving-game map entries (read by MapView.load) from data/maps/*.txt.

Exports, for tools/datagen.py:
  entries()       {resource id: entry bytes, type byte 125 first} for each map
  SPRITE_DEFS     {resource id: number of sequences} of the sprite definitions (type 4) the maps name
  SPRITE_ANCHORS  {resource id: child anchors per frame} of the same definitions (0xFF cells; child k is
                  drawn at the k-th one: the held item, a station's item and highlight)
  TILESETS        {resource id: (width, height)} of the tileset PNGs (type 1) the ground names

Map entry (all integers big-endian), after the type byte 125:
  s8  K kinds;  K x (s16 definition id or -1, s8 kind flags)
  ground (TileMap.load): s16 tileset id, s16 width, s16 height, s16 0, s16 0, width*height tile bytes
  s16 N sprites; N x Sprite.read record:
      s8 kind, s16 size 0, s16 x, s16 y (world pixels), s8 loop mode 0, s8 tag,
      kind 2 only: s8 slot, s16 index of the linked sprite,
      s8 track count 1, track 0: s8 start sequence (-1 none), s8 unused 0
Cell (x, y) -> world pixel (16x + 8, 8y + 7), as MapView.toWorld.

Run it to print a summary of the maps.
"""
import os
import struct

DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'data', 'maps')
MAP_TYPE = 125
TILE_CHARS = {'.': 0, '#': 1}


def _lines(name):
    """Yields the words of each line ('#' starts a comment); the rows between 'ground' and 'end'
    come whole, as ['row', text]."""
    ground = False
    with open(os.path.join(DIR, name)) as f:
        for raw in f:
            if ground:
                if raw.strip() == 'end':
                    ground = False
                else:
                    yield ['row', raw.strip()]
                continue
            words = raw.split('#', 1)[0].split()
            if words == ['ground']:
                ground = True
            elif words:
                yield words


def _read_defs():
    defs, anchors, tilesets = {}, {}, {}
    for w in _lines('defs.txt'):
        if w[0] == 'def':
            defs[w[1]] = (int(w[2]), int(w[3]))
            anchors[int(w[2])] = int(w[4])
        elif w[0] == 'tileset':
            tilesets[int(w[1])] = (int(w[2]), int(w[3]))
    return defs, anchors, tilesets


DEFS, SPRITE_ANCHORS, TILESETS = _read_defs()
SPRITE_DEFS = dict(DEFS.values())


def _read_map(name):
    m = {'kinds': {}, 'rows': [], 'markers': [], 'sprites': []}
    for w in _lines(name):
        if w[0] == 'map':
            m['id'] = int(w[1])
        elif w[0] == 'tileset':
            m['tileset'] = int(w[1])
        elif w[0] == 'kind':
            m['kinds'][int(w[1])] = (DEFS[w[2]][0], int(w[3]))
        elif w[0] == 'row':
            m['rows'].append(w[1])
        elif w[0] == 'marker':
            m['markers'].append((int(w[1]), int(w[2]), int(w[3]), w[4]))
        elif w[0] == 'sprite':
            m['sprites'].append((w[1], int(w[2]), int(w[3]), int(w[4]), int(w[5]), int(w[6])))
    return m


def _world(x, y):
    return (x << 4) + 8, (y << 3) + 7


def build(name):
    """Returns (resource id, entry bytes) of one map source file."""
    m = _read_map(name)
    kinds = m['kinds']
    out = bytearray([MAP_TYPE])
    count = max(kinds) + 1
    out += struct.pack('>b', count)
    for k in range(count):
        def_id, flags = kinds.get(k, (-1, 0))
        out += struct.pack('>hb', def_id, flags)
    rows = m['rows']
    width, height = len(rows[0]), len(rows)
    assert all(len(r) == width for r in rows), name + ': ground rows differ in length'
    tw, th = TILESETS[m['tileset']]
    out += struct.pack('>5h', m['tileset'], width, height, 0, 0)
    for r in rows:
        for c in r:
            t = TILE_CHARS[c]
            assert t < (tw // 16) * (th // 8), name + ': tile outside the tileset'
            out.append(t)
    # Markers first, so that every slot's sprite is known before BattleScreen looks at the others.
    order = [s[0] for s in m['sprites']]
    index = dict((n, len(m['markers']) + i) for i, n in enumerate(order))
    records = []
    for slot, x, y, link in m['markers']:
        wx, wy = _world(x, y)
        rec = struct.pack('>bhhhbb', 2, 0, wx, wy, 0, 0) + struct.pack('>bh', slot, index[link])
        records.append(rec + struct.pack('>bbb', 1, -1, 0))
    for n, kind, x, y, tag, seq in m['sprites']:
        assert kind in kinds and kind != 2, name + ': sprite ' + n + ' has no kind entry'
        wx, wy = _world(x, y)
        assert 0 <= wx < width * 16 and 0 <= wy < height * 8, name + ': sprite ' + n + ' off the map'
        assert seq < SPRITE_DEFS[kinds[kind][0]], name + ': sprite ' + n + ' starts a missing sequence'
        records.append(struct.pack('>bhhhbb', kind, 0, wx, wy, 0, tag) + struct.pack('>bbb', 1, seq, 0))
    out += struct.pack('>h', len(records))
    for r in records:
        out += r
    return m['id'], bytes(out)


MAP_FILES = ('side0.txt', 'side1.txt')


def entries():
    return dict(build(f) for f in MAP_FILES)


for _id in list(SPRITE_DEFS) + list(TILESETS) + [build(f)[0] for f in MAP_FILES]:
    assert (_id & 0x3FF) <= 127, 'pack index above 127: %d' % _id

if __name__ == '__main__':
    for rid, data in sorted(entries().items()):
        print('map %d (pack %d index %d): %d bytes' % (rid, rid >> 10, rid & 0x3FF, len(data)))
    print('sprite defs', SPRITE_DEFS)
    print('anchors', SPRITE_ANCHORS)
    print('tilesets', TILESETS)
