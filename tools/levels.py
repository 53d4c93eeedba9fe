#!/usr/bin/env python3
"""The level scripts bz_level1.dia .. bz_level9.dia and the game-rule table (resource 2093).

Sources: data/levels/bz_levelN.txt (one script each) and data/rules.txt (the table).

.dia layout (Diagram.initTables/buildItem, Step's constructor), big-endian:
  0..39   20 x s16 delays: the step at id (a byte offset counted from byte 40) has the type
          t = the first t with id < delays[t]; so records are grouped by type in ascending order
          and delays[t] is the end of the records of types <= t.
  40+id   record = s8 argCount, argCount x s16 next-step ids, then the fields of its type.
The header (type 0) is the record at id 0. Texts are GameState.readWords bytes (texts.encode_words).

Script source: header lines, then one step per line, see data/levels/bz_level1.txt.
  LABEL: KIND [key=value ...] ["text"] [-> NEXT ...]
The NEXT labels become the record's args (Diagram.chooseNext runs the first ready one).

Usage: python3 tools/levels.py [OUTDIR]   checks and lists the scripts, writes the .dia files into
       OUTDIR when given (the rule table is written by tools/datagen.py into 2.pak).
"""
import os
import shlex
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(os.path.dirname(HERE), 'data')
sys.path.insert(0, HERE)
import texts  # noqa: E402  (the shared word encoder)

LEVELS = 9
SEQ_MAX = 12            # highest portrait sequence a script may ask for (portrait sprites have >= 15)
NULL_IMAGES = (0, 11, 14)   # GameScreen.imageNames slots that are null
SLOTS = 17              # portrait slots 0..16 (portraitSpriteIds has 17 entries)
NARRATOR = 17           # text target 17 = no speaker

KINDS = {
    'header': 0, 'text': 1, 'choice': 2, 'stack': 3, 'pose': 4, 'counter': 5, 'flag': 6,
    'picture': 7, 'fade': 8, 'end': 9, 'pass10': 10, 'weights': 11, 'place': 12, 'hud': 13,
    'random': 14, 'minigame': 15, 'caption': 16, 'unlink': 17, 'pass18': 18, 'jump': 19,
}
STACK_ACTIONS = {'push': 0, 'pop': 1, 'clear': 2, 'shuffle': 3}
COUNTER_OPS = {'set': 0, 'add': 1, 'range': 2, 'set3': 3}
FLAG_OPS = {'clear': (0, 0), 'set': (0, 1), 'ifclear': (1, 0), 'ifset': (1, 1)}  # (checkMode, flagValue)


class ScriptError(Exception):
    pass


def fail(msg):
    raise SystemExit('levels: ' + msg)


# ---------------------------------------------------------------- script source

class Step(object):
    def __init__(self, label, kind, fields, text, nexts, line):
        self.label, self.kind, self.fields, self.text, self.nexts, self.line = \
            label, kind, fields, text, nexts, line
        self.type = KINDS[kind]
        self.id = None


def _int(fields, key, default=None, lo=None, hi=None):
    if key not in fields:
        if default is None:
            raise ScriptError('missing %s=' % key)
        return default
    try:
        v = int(fields[key], 0)
    except ValueError:
        raise ScriptError('%s=%s is not a number' % (key, fields[key]))
    if (lo is not None and v < lo) or (hi is not None and v > hi):
        raise ScriptError('%s=%d is outside %s..%s' % (key, v, lo, hi))
    return v


def _labels(fields, key):
    return [x for x in fields.get(key, '').split(',') if x]


def parse(name):
    """(header dict, [Step]) of data/levels/NAME.txt."""
    path = os.path.join(DATA, 'levels', name + '.txt')
    header = {}
    steps = []
    with open(path, encoding='utf-8') as f:
        for n, line in enumerate(f, 1):
            where = '%s.txt:%d' % (name, n)
            try:
                tokens = shlex.split(line, comments=True)
            except ValueError as e:
                fail('%s: %s' % (where, e))
            if not tokens:
                continue
            if not tokens[0].endswith(':'):
                key = tokens[0]
                if key not in ('title', 'subtitle', 'note', 'start', 'order', 'roots') or key in header:
                    fail('%s: unknown or repeated header line %r' % (where, key))
                header[key] = (tokens[1:], n)
                continue
            label = tokens[0][:-1]
            if len(tokens) < 2 or tokens[1] not in KINDS or tokens[1] == 'header':
                fail('%s: expected "LABEL: KIND ..." with KIND one of %s' % (where, ' '.join(sorted(KINDS))))
            fields, text, nexts = {}, None, []
            rest = tokens[2:]
            if '->' in rest:
                k = rest.index('->')
                rest, nexts = rest[:k], rest[k + 1:]
            for tok in rest:
                if '=' in tok and not tok.startswith('='):
                    key, _, value = tok.partition('=')
                    fields[key] = value
                elif text is None:
                    text = texts.unescape(tok, where)
                else:
                    fail('%s: two texts in one step' % where)
            steps.append(Step(label, tokens[1], fields, text, nexts, n))
    return header, steps


# ---------------------------------------------------------------- records

def _s8(v):
    return struct.pack('>b', v)


def _s16(v):
    return struct.pack('>h', v)


def _words(text, what):
    if not text:
        raise ScriptError('%s: the text is missing or empty (Step reads charAt(0))' % what)
    return texts.encode_words(text)


def _slot(v, what, allow_narrator=False):
    if 0 <= v < SLOTS or (allow_narrator and v == NARRATOR):
        return v
    raise ScriptError('%s=%d: slots are 0..16%s' % (what, v, ' or 17' if allow_narrator else ''))


def fields_bytes(step, ids, start):
    """The bytes after the args of one step (Step's constructor, by type)."""
    f = step.fields
    t = step.type
    ref = lambda label: ids[label]   # noqa: E731
    if t == 1:      # text: s8 textTarget, s8 textSeq (speaker sequence), words
        who = f.get('who', 'narrator')
        who = {'narrator': NARRATOR, 'player': start}.get(who, who)
        target = _slot(int(who), 'who', allow_narrator=True)
        return _s8(target) + _s8(_int(f, 'seq', 0, 0, SEQ_MAX)) + _words(step.text, 'text')
    if t == 2:      # choice: s8 choiceSeq, words, s8 n + n x s16 options, s8 m + m x s16 unlinkIds, bool framed
        opts = [ref(x) for x in _labels(f, 'options')]
        alts = [ref(x) for x in _labels(f, 'alt')]
        out = _s8(_int(f, 'seq', 0, 0, SEQ_MAX)) + _words(step.text, 'choice')
        out += _s8(len(opts)) + b''.join(_s16(x) for x in opts)
        out += _s8(len(alts)) + b''.join(_s16(x) for x in alts)
        return out + _s8(_int(f, 'framed', 0, 0, 1))
    if t == 3:      # stack: s8 action
        if f.get('action') not in STACK_ACTIONS:
            raise ScriptError('action= one of %s' % ' '.join(STACK_ACTIONS))
        return _s8(STACK_ACTIONS[f['action']])
    if t == 4:      # pose: s8 poseSlot, s8 poseSeq
        return _s8(_slot(_int(f, 'slot'), 'slot')) + _s8(_int(f, 'seq', 0, 0, SEQ_MAX))
    if t == 5:      # counter: s16 index, s8 op, s16 low, s16 high
        if f.get('op') not in COUNTER_OPS:
            raise ScriptError('op= one of %s' % ' '.join(COUNTER_OPS))
        return (_s16(_int(f, 'index', None, 0, 2)) + _s8(COUNTER_OPS[f['op']])
                + _s16(_int(f, 'low', 0, -32768, 32767)) + _s16(_int(f, 'high', 0, -32768, 32767)))
    if t == 6:      # flag: s16 flagScope, s16 flagBit, s8 checkMode, bool flagValue
        if f.get('op') not in FLAG_OPS:
            raise ScriptError('op= one of %s' % ' '.join(FLAG_OPS))
        bit = _int(f, 'bit', None, 0, 127)
        scope = _int(f, 'scope', None, 0, 1)
        if scope == 0 and bit in (116, 117, 126, 127):
            raise ScriptError('scope 0 bits 116, 117, 126, 127 belong to the game code')
        mode, invert = FLAG_OPS[f['op']]
        return _s16(scope) + _s16(bit) + _s8(mode) + _s8(invert)
    if t == 7:      # picture: s8 slot, bool visible, s16 imageId, s16 timeout, s16 x%, s16 y%
        slot = _int(f, 'slot', None, 0, 4)
        image = _int(f, 'image', None, 0, 32767)
        timeout = _int(f, 'timeout', 0, -1, 32)
        if slot == 0 and (not 0 < image < 17 or image in NULL_IMAGES):
            raise ScriptError('slot 0 shows N.png: image= 1..16 but not 11 or 14')
        if slot != 0 and 0 < image <= 17:
            raise ScriptError('slots 1..4 show the overlay sprite only: image= 0 or > 17')
        return (_s8(slot) + _s8(_int(f, 'show', 1, 0, 1)) + _s16(image) + _s16(timeout)
                + _s16(_int(f, 'x', 0, 0, 100)) + _s16(_int(f, 'y', 0, 0, 100)))
    if t == 8:      # fade: s8 fadeMode, s8 slideTarget, 3 unused bytes, s8 slideStrength, s16 slideSeconds
        return (_s8(_int(f, 'mode', None, 0, 4)) + _s8(_int(f, 'slot', 0, 0, 4)) + bytes(3)
                + _s8(_int(f, 'countdown', 0, 0, 127)) + _s16(_int(f, 'timer', 0, 0, 32)))
    if t == 9:      # end: bool won
        return _s8(_int(f, 'won', None, 0, 1))
    if t == 11:     # weights: s8 n + n x s16 (step ids, one is picked when the bar is full)
        ws = [ref(x) for x in _labels(f, 'ids')]
        if not ws:
            raise ScriptError('ids= needs at least one label')
        return _s8(len(ws)) + b''.join(_s16(x) for x in ws)
    if t == 12:     # place: s8 target, bool release, s8 position (-1..3)
        return (_s8(_slot(_int(f, 'slot'), 'slot', allow_narrator=True)) + _s8(_int(f, 'release', 0, 0, 1))
                + _s8(_int(f, 'gain', -1, -1, 3)))
    if t == 13:     # hud: s8 hudTier (0..2), bool ignoreFullBar
        return _s8(_int(f, 'tier', None, 0, 2)) + _s8(_int(f, 'reverse', 0, 0, 1))
    if t == 15:     # minigame: s8 miniGame (0 serving, 2 challenge), s8 miniGameBonus (added to the bar
                    # counter when the mini game is won, GameScreen state 56)
        game = _int(f, 'game', None, 0, 2)
        if game == 1:
            raise ScriptError('game= 0 (serving) or 2 (challenge)')
        return _s8(game) + _s8(_int(f, 'bonus', 0, -5, 5))
    if t == 16:     # caption: words, s8 x%, s8 y%, s8 bulletFrame (0..3, -1 none)
        return (_words(step.text, 'caption') + _s8(_int(f, 'x', 0, 0, 100)) + _s8(_int(f, 'y', 0, 0, 100))
                + _s8(_int(f, 'align', -1, -1, 3)))
    if t == 19:     # jump: s8 mode, 1 unused byte, s16 jumpId (mode 1: go to jumpId)
        return _s8(_int(f, 'mode', 1, 0, 1)) + bytes(1) + _s16(ref(f['to']) if 'to' in f else 0)
    return b''      # 10, 14, 17, 18: args only


def header_bytes(header, ids, name):
    def one(key, required=True):
        if key not in header:
            if required:
                fail('%s: header line %r missing' % (name, key))
            return [], 0
        return header[key]
    out = b''
    for key in ('title', 'subtitle', 'note'):
        words, n = one(key)
        text = texts.unescape(' '.join(words), '%s.txt:%d' % (name, n))
        if not text:
            fail('%s.txt:%d: %s is empty' % (name, n, key))
        out += texts.encode_words(text)
    words, n = one('start')
    if len(words) != 1 or not words[0].isdigit():
        fail('%s.txt:%d: start takes one slot number' % (name, n))
    start = int(words[0])
    if start not in (0, 16):
        fail('%s: start must be 0 or 16 (the player slot: text targets 0 and 16 stand for it)' % name)
    roots, n = one('roots')
    if not roots:
        fail('%s.txt:%d: roots needs at least one label (an empty list breaks Diagram.reset)' % (name, n))
    for r in roots:
        if r not in ids:
            fail('%s.txt:%d: unknown root %r' % (name, n, r))
    order, n = one('order', False)
    order = [int(x) for x in order]
    for s in order:
        if not 0 <= s < SLOTS:
            fail('%s.txt:%d: order slots are 0..16' % (name, n))
    out += _s8(start) + _s8(len(roots)) + b''.join(_s16(ids[r]) for r in roots)
    return out + _s8(len(order)) + b''.join(_s8(s) for s in order)


def compile_level(name):
    """The .dia bytes of data/levels/NAME.txt."""
    header, steps = parse(name)
    labels = {}
    for s in steps:
        if s.label in labels:
            fail('%s.txt:%d: label %r used twice' % (name, s.line, s.label))
        labels[s.label] = s
    for s in steps:
        refs = list(s.nexts) + _labels(s.fields, 'options') + _labels(s.fields, 'alt') + _labels(s.fields, 'ids')
        if 'to' in s.fields:
            refs.append(s.fields['to'])
        for r in refs:
            if r not in labels:
                fail('%s.txt:%d: unknown label %r' % (name, s.line, r))
    # sizes do not depend on the ids (all ids are s16), so lay out with dummy ids first
    dummy = dict((s.label, 0) for s in steps)
    order = sorted(steps, key=lambda s: s.type)      # stable: file order within a type
    ids = {}
    pos = 1 + len(header_bytes(header, dummy, name))  # the header record (id 0): argCount 0, fields
    start = int(header['start'][0][0])               # checked by header_bytes
    sizes = {}
    for s in order:
        try:
            size = 1 + 2 * len(s.nexts) + len(fields_bytes(s, dummy, start))
        except (ScriptError, ValueError) as e:
            fail('%s.txt:%d: %s' % (name, s.line, e))
        ids[s.label] = pos
        sizes[s.label] = size
        pos += size
    if pos > 32767:
        fail('%s: %d bytes of steps, ids are s16' % (name, pos))
    body = _s8(0) + header_bytes(header, ids, name)
    ends = [len(body)] * 20
    for s in order:
        rec = _s8(len(s.nexts)) + b''.join(_s16(ids[x]) for x in s.nexts) + fields_bytes(s, ids, start)
        assert len(body) == ids[s.label] and len(rec) == sizes[s.label]
        body += rec
        for t in range(s.type, 20):
            ends[t] = len(body)
    return b''.join(_s16(e) for e in ends) + body


def files():
    """{"bz_level1.dia": bytes, ..., "bz_level9.dia": bytes}."""
    return dict(('bz_level%d.dia' % k, compile_level('bz_level%d' % k)) for k in range(1, LEVELS + 1))


# ---------------------------------------------------------------- rule table 2093

RULES_SIZE = 415
LEVEL_MODES = {'serving': 0, 'challenge': 2, 'none': 3}


def rules():
    """The payload of resource 2093 (without the type byte), from data/rules.txt.

    0..17    9 levels x [mode, stage]: read when going on to that level (GameScreen.handleInput, state 23):
             mode 0 serving / 2 challenge mini game first (entry mode 1), 3 or 4 none
    18..77   15 serving stages x [time s, side, orders, flags]           (BattleScreen.loadStep)
    78..109  16 spawn groups x [first, last] entry of the spawn list     (GameLevel.updateFrame)
    110..250 47 spawn entries x [flag, delay x100 ms, speed +%]
    251..378 16 challenge stages x [time s, variant, chance %, delay ms, round, group, group, group]
    379..414 3 image kinds x 4 colours [r, g, b]                          (GameLevel.runSetupStep)
    """
    table = bytearray(RULES_SIZE)
    seen = set()

    def put(off, values, where):
        for k, v in enumerate(values):
            if not -128 <= v <= 255:
                fail('%s: %d does not fit a byte' % (where, v))
            table[off + k] = v & 255

    for n, line in texts._data_lines('rules.txt'):
        where = 'rules.txt:%d' % n
        tok = line.split('#', 1)[0].split()
        kind = tok[0]
        try:
            key = (kind, int(tok[1]))
            vals = dict(x.split('=', 1) for x in tok[2:])
        except (IndexError, ValueError):
            fail('%s: expected "KIND NUMBER key=value ..."' % where)
        if key in seen:
            fail('%s: %s %d given twice' % (where, kind, key[1]))
        seen.add(key)
        k = key[1]
        try:
            if kind == 'level':
                if not 1 <= k <= LEVELS:
                    raise ScriptError('levels are 1..9')
                mode = vals.get('mode', 'none')
                mode = LEVEL_MODES[mode] if mode in LEVEL_MODES else _int(vals, 'mode', None, 3, 4)
                stage = _int(vals, 'stage', 0, 0, 15 if mode == 2 else 14)
                put((k - 1) * 2, [mode, stage], where)
            elif kind == 'serving':
                if not 0 <= k < 15:
                    raise ScriptError('serving stages are 0..14')
                put(18 + k * 4, [_int(vals, 'time', None, 1, 255), _int(vals, 'side', None, 0, 1),
                                 _int(vals, 'orders', None, 1, 9), _int(vals, 'flags', 0, 0, 15)], where)
            elif kind == 'group':
                if not 1 <= k <= 16:
                    raise ScriptError('groups are 1..16')
                first, last = _int(vals, 'first', None, 0, 46), _int(vals, 'last', None, 0, 46)
                if not 0 <= last - first <= 6:
                    raise ScriptError('a group spawns 1..7 entries (7 lanes)')
                put(78 + (k - 1) * 2, [first, last], where)
            elif kind == 'spawn':
                if not 0 <= k < 47:
                    raise ScriptError('spawn entries are 0..46')
                put(110 + k * 3, [_int(vals, 'flag', 0, -2, 2), _int(vals, 'delay', 0, 0, 127),
                                  _int(vals, 'speed', 0, -99, 127)], where)
            elif kind == 'challenge':
                if not 0 <= k < 16:
                    raise ScriptError('challenge stages are 0..15')
                groups = [int(x) for x in vals.get('groups', '0,0,0').split(',')]
                if len(groups) != 3 or not all(0 <= g <= 16 for g in groups):
                    raise ScriptError('groups= three group numbers 0..16 (0 = none)')
                put(251 + k * 8, [_int(vals, 'time', None, 4, 255), _int(vals, 'variant', None, 0, 3),
                                  _int(vals, 'chance', 0, 0, 100), _int(vals, 'delay', 0, 0, 127),
                                  _int(vals, 'round', None, 1, 9)] + groups, where)
            elif kind == 'palette':
                if not 0 <= k < 3:
                    raise ScriptError('palettes are 0..2 (image kinds)')
                cols = [vals.get('c%d' % i) for i in range(4)]
                if None in cols:
                    raise ScriptError('palette needs c0= .. c3= (RRGGBB)')
                put(379 + k * 12, [b for c in cols for b in bytes.fromhex(c)], where)
            else:
                raise ScriptError('unknown kind %r' % kind)
        except (ScriptError, ValueError) as e:
            fail('%s: %s' % (where, e))
    for kind, count in (('level', LEVELS), ('serving', 15), ('challenge', 16), ('palette', 3)):
        first = 1 if kind == 'level' else 0
        for k in range(first, first + count):
            if (kind, k) not in seen:
                fail('rules.txt: %s %d is missing' % (kind, k))
    return bytes(table)


def main(argv):
    for name, data in sorted(files().items()):
        print('%s %d bytes' % (name, len(data)))
        if len(argv) > 1:
            with open(os.path.join(argv[1], name), 'wb') as f:
                f.write(data)
    print('rules %d bytes' % len(rules()))


if __name__ == '__main__':
    main(sys.argv)
