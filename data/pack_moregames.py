#!/usr/bin/env python3
"""Writes the plain one-colour PNGs listed in data/moregames.txt to
src/main/resources/moregames/<name>.png."""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "data", "moregames.txt")
OUT = os.path.join(ROOT, "src", "main", "resources", "moregames")


def chunk(kind, data):
    return (struct.pack(">I", len(data)) + kind + data
            + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))


def png(width, height, rgb):
    row = b"\x00" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9))
            + chunk(b"IEND", b""))


def main():
    os.makedirs(OUT, exist_ok=True)
    with open(SRC, encoding="utf-8") as f:
        for line in f:
            line = line.strip()
            if not line or line.startswith("#"):
                continue
            name, w, h, colour = line.split("\t")
            rgb = bytes.fromhex(colour)
            path = os.path.join(OUT, name + ".png")
            with open(path, "wb") as out:
                out.write(png(int(w), int(h), rgb))
            print("wrote " + path)


if __name__ == "__main__":
    main()
