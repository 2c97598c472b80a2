#!/usr/bin/env python3
"""Packs data/weapons.txt into src/main/resources/191, the weapon table of
GameCanvas.loadWeapons: short count, then 13 shorts per weapon."""
import os
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "data", "weapons.txt")
OUT = os.path.join(ROOT, "src", "main", "resources", "191")


def main():
    rows = []
    with open(SRC, encoding="utf-8") as f:
        for n, line in enumerate(f, 1):
            line = line.split("#")[0].strip()
            if not line:
                continue
            values = [int(v) for v in line.split()]
            if len(values) != 13:
                sys.exit("%s:%d: a weapon has 13 values" % (SRC, n))
            rows.append(values)
    if [r[0] for r in rows] != list(range(6)):
        sys.exit("weapons 0-5 must be listed in order")
    with open(OUT, "wb") as f:
        f.write(struct.pack(">h", len(rows)))
        for values in rows:
            f.write(struct.pack(">13h", *values))
    print("wrote %s: %d weapons" % (OUT, len(rows)))


if __name__ == "__main__":
    main()
