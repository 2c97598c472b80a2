#!/usr/bin/env python3
"""Writes one small Standard MIDI File (format 0) per line of data/sounds.txt
to src/main/resources/<25 + index> (SoundTable.resourceIds[i] = 25 + i)."""
import os
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "data", "sounds.txt")
OUT = os.path.join(ROOT, "src", "main", "resources")
DIVISION = 480          # ticks per quarter note
TEMPO = 500000          # microseconds per quarter note: 1 tick = 500000/480 us


def varlen(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, (n & 0x7F) | 0x80)
        n >>= 7
    return bytes(out)


def ticks(ms):
    return ms * 1000 * DIVISION // TEMPO


def track(channel, program, notes):
    ev = bytearray()
    ev += varlen(0) + b"\xFF\x51\x03" + TEMPO.to_bytes(3, "big")
    ev += varlen(0) + bytes([0xC0 | channel, program])
    wait = 0
    for item in notes.split():
        keys, ms = item.split("/")
        length = ticks(int(ms))
        if keys == "r":
            wait += length
            continue
        keys = [int(k) for k in keys.split("+")]
        for i, k in enumerate(keys):
            ev += varlen(wait if i == 0 else 0) + bytes([0x90 | channel, k, 100])
        wait = 0
        for i, k in enumerate(keys):
            ev += varlen(length if i == 0 else 0) + bytes([0x80 | channel, k, 0])
    ev += varlen(wait) + b"\xFF\x2F\x00"
    return ev


def main():
    with open(SRC, encoding="utf-8") as f:
        for n, line in enumerate(f, 1):
            line = line.strip()
            if not line or line.startswith("#"):
                continue
            parts = line.split("\t")
            if len(parts) != 4:
                sys.exit("%s:%d: expected 4 tab-separated fields" % (SRC, n))
            index, channel, program = int(parts[0]), int(parts[1]), int(parts[2])
            ev = track(channel, program, parts[3])
            data = b"MThd" + struct.pack(">IHHH", 6, 0, 1, DIVISION)
            data += b"MTrk" + struct.pack(">I", len(ev)) + ev
            path = os.path.join(OUT, str(25 + index))
            with open(path, "wb") as out:
                out.write(data)
            print("wrote %s (sound %d, %d bytes)" % (path, index, len(data)))


if __name__ == "__main__":
    main()
