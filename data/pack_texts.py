#!/usr/bin/env python3
"""Packs data/texts.txt into src/main/resources/6, the text table of
GameCanvas.loadTextTable: u16 (unused), u16 count, u16 data length,
count x (s16 offset, s16 length), then the glyph bytes of all texts.
Characters become the glyph codes of GameCanvas.encodeString."""
import os
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "data", "texts.txt")
OUT = os.path.join(ROOT, "src", "main", "resources", "6")

# GameCanvas.encodeString: '0'-'9' -> 0-9, 'A'-'Z' -> 32-57, '|' -> 127 (line break)
GLYPHS = {" ": 10, "!": 11, '"': 92, "#": 12, "$": 13, "%": 14, "&": 15, "'": 16,
          "(": 17, ")": 18, "*": 19, "+": 20, ",": 21, "-": 22, ".": 23, "/": 24,
          ":": 25, ";": 26, "<": 27, "=": 28, ">": 29, "?": 30, "@": 31,
          "[": 58, "]": 59, "_": 91, "|": 127}
for i in range(10):
    GLYPHS[chr(48 + i)] = i
for i in range(26):
    GLYPHS[chr(65 + i)] = 32 + i


def encode(text, where):
    out = bytearray()
    for ch in text.upper():
        if ch not in GLYPHS:
            sys.exit("%s: character %r has no glyph" % (where, ch))
        out.append(GLYPHS[ch])
    return bytes(out)


def read(path):
    texts = {}
    with open(path, encoding="utf-8") as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip("\r\n")
            if not line or line.startswith("#"):
                continue
            key, sep, text = line.partition("\t")
            if not sep or not key.isdigit():
                sys.exit("%s:%d: expected <id><TAB><text>" % (path, n))
            if int(key) in texts:
                sys.exit("%s:%d: text %s given twice" % (path, n, key))
            texts[int(key)] = encode(text, "%s:%d" % (path, n))
    return texts


def main():
    texts = read(SRC)
    count = max(texts) + 1
    table = bytearray()
    data = bytearray()
    for i in range(count):
        b = texts.get(i, b"")
        table += struct.pack(">hh", len(data), len(b))
        data += b
    if len(data) > 32767:
        sys.exit("texts too long for s16 offsets")
    with open(OUT, "wb") as f:
        f.write(struct.pack(">HHH", 0, count, len(data)))
        f.write(table)
        f.write(data)
    print("wrote %s: %d texts, %d bytes of text" % (OUT, count, len(data)))


if __name__ == "__main__":
    main()
