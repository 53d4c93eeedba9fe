#!/usr/bin/env python3
"""The game's texts: the string table s.dia and the word table Words.dat (both at the jar root).

Sources: data/strings.txt (one text per string id) and data/words.txt (the 32 one-byte chars).

Text encoding, the inverse of GameState.readWords (bytes are read until a 0 byte):
  216..247      one char from Words.dat: (Words[c-216] << 8) | Words[c-184]  (1 byte)
  248 x         the Latin-1 char x                                          (2 bytes)
  any other h   the char (h << 8) | next byte, i.e. U+0100..U+D7FF, U+F900.. (2 bytes)
So a char of the word table costs 1 byte, any other char 2 bytes, plus the 0 terminator.
Words.dat is 64 bytes: bytes 0..31 are the high bytes, 32..63 the low bytes of the 32 chars.

s.dia is loaded whole (base 0) and GameScreen.readString(id) seeks to byte offset id, so each text
is placed at its id; it must end (terminator included) before the next id, or this fails.

Usage: python3 tools/texts.py [OUTDIR]   checks the sources, prints the room left per id, and
       writes s.dia and Words.dat into OUTDIR when given.
"""
import os
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(os.path.dirname(HERE), 'data')

TABLE_FIRST = 216           # first one-byte code (GameState.readWords)
TABLE_SIZE = 32             # codes 216..247
ESCAPE = 248                # 248 x = Latin-1 char x


def fail(msg):
    raise SystemExit('texts: ' + msg)


def unescape(text, where):
    """\\n = newline, \\\\ = backslash, \\uXXXX = any char."""
    out = []
    i = 0
    while i < len(text):
        c = text[i]
        if c == '\\':
            nxt = text[i + 1:i + 2]
            if nxt == 'n':
                out.append('\n')
                i += 2
            elif nxt == '\\':
                out.append('\\')
                i += 2
            elif nxt == 'u' and len(text) >= i + 6:
                out.append(chr(int(text[i + 2:i + 6], 16)))
                i += 6
            else:
                fail('%s: unknown escape %r' % (where, text[i:i + 2]))
        else:
            out.append(c)
            i += 1
    return ''.join(out)


def _data_lines(name):
    """Yields (line number, line) of a data file, without comment lines and blank lines."""
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip('\r\n')
            if line.strip() and not line.lstrip().startswith('#'):
                yield n, line


def word_table():
    """The 32 chars of Words.dat, in code order (code 216 first), from data/words.txt."""
    chars = []
    for n, line in _data_lines('words.txt'):
        token = line.strip()
        c = ' ' if token == '\\s' else unescape(token, 'words.txt:%d' % n)
        if len(c) != 1:
            fail('words.txt:%d: one char per line, got %r' % (n, token))
        if c in chars:
            fail('words.txt:%d: %r listed twice' % (n, c))
        chars.append(c)
    if len(chars) > TABLE_SIZE:
        fail('words.txt: %d chars, at most %d' % (len(chars), TABLE_SIZE))
    return chars


_CODES = None


def _codes():
    global _CODES
    if _CODES is None:
        _CODES = dict((c, TABLE_FIRST + i) for i, c in enumerate(word_table()))
    return _CODES


def encode_words(text):
    """The bytes GameState.readWords decodes to text, terminator included."""
    codes = _codes()
    out = bytearray()
    for c in text:
        o = ord(c)
        if c in codes:
            out.append(codes[c])
        elif o == 0:
            fail('a text cannot hold the char U+0000: %r' % text)
        elif o < 256:
            out += bytes((ESCAPE, o))
        elif o > 0xFFFF or TABLE_FIRST <= (o >> 8) <= ESCAPE:
            fail('U+%04X has no encoding (put it in data/words.txt): %r' % (o, text))
        else:
            out += bytes((o >> 8, o & 255))
    out.append(0)
    return bytes(out)


def words_dat():
    """Words.dat: 32 high bytes, then 32 low bytes (unused codes are 0)."""
    chars = word_table()
    hi = bytearray(TABLE_SIZE)
    lo = bytearray(TABLE_SIZE)
    for i, c in enumerate(chars):
        hi[i] = ord(c) >> 8
        lo[i] = ord(c) & 255
    return bytes(hi + lo)


def strings():
    """[(id, text)] from data/strings.txt ('id text' lines), ascending ids."""
    items = []
    for n, line in _data_lines('strings.txt'):
        head, _, rest = line.partition(' ')
        if not head.isdigit():
            fail('strings.txt:%d: expected "id text"' % n)
        text = unescape(rest, 'strings.txt:%d' % n)
        if not text:
            fail('strings.txt:%d: id %s has an empty text (callers read chars[0])' % (n, head))
        items.append((int(head), text, n))
    ids = [i for i, _, _ in items]
    if ids != sorted(ids) or len(set(ids)) != len(ids):
        fail('strings.txt: ids must be unique and ascending')
    return items


def s_dia():
    items = strings()
    if not items:
        fail('strings.txt holds no text')
    blob = bytearray()
    for k, (sid, text, n) in enumerate(items):
        data = encode_words(text)
        if k + 1 < len(items):
            room = items[k + 1][0] - sid
            if len(data) > room:
                fail('strings.txt:%d: id %d needs %d bytes but only %d are free before id %d: %r'
                     % (n, sid, len(data), room, items[k + 1][0], text))
        if len(blob) > sid:
            fail('strings.txt:%d: id %d overlaps the text before it' % (n, sid))
        blob += bytes(sid - len(blob))
        blob += data
    return bytes(blob)


def files():
    """{file name: bytes} for the jar root."""
    return {'s.dia': s_dia(), 'Words.dat': words_dat()}


def main(argv):
    out = files()
    items = strings()
    for k, (sid, text, n) in enumerate(items):
        used = len(encode_words(text))
        room = items[k + 1][0] - sid if k + 1 < len(items) else None
        print('%5d %4d/%-4s %r' % (sid, used, room if room is not None else '-', text[:50]))
    if len(argv) > 1:
        for name, data in out.items():
            with open(os.path.join(argv[1], name), 'wb') as f:
                f.write(data)
    print('s.dia %d bytes, Words.dat %d bytes, %d texts' % (len(out['s.dia']), len(out['Words.dat']), len(items)))


if __name__ == '__main__':
    main(sys.argv)
