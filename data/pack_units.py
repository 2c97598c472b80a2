#!/usr/bin/env python3
"""Packs data/units.txt into src/main/resources/7, the unit stats of
GameLevel.loadUnitStats: short count, then per group 33 shorts (code of
Tables.animationRows, 30 stats, code of Tables.reactionTimes, code of Tables.summonTypes).
Row and summon codes are the values themselves (identity tables); the
reaction code is the reaction time / 100 (Tables.reactionTimes = 0, 100, ... 1000)."""
import os
import re
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "data", "units.txt")
OUT = os.path.join(ROOT, "src", "main", "resources", "7")

# key and number of values, in resource order (33 shorts)
KEYS = [("row", 1), ("flags", 1), ("health", 1), ("range", 2), ("accuracy", 1),
        ("damage", 1), ("fire", 2), ("stagger", 2), ("panic", 4), ("patrol", 2),
        ("alert", 2), ("idle", 2), ("move", 3), ("dir", 1), ("aim", 2),
        ("bonus", 1), ("weight", 1), ("burst", 2), ("reaction", 1), ("summon", 1)]
IDLE_ROWS, VAULT_ROWS, SIGNAL_ROWS = (1, 2), (1, 2, 4), (5,)


def groups(path):
    found = []
    with open(path, encoding="utf-8") as f:
        for line in f:
            if line[:1].isspace():
                continue  # second line of a group title
            line = line.split("#")[0].strip()
            m = re.match(r"\[(\d+)\]", line)
            if m:
                found.append((int(m.group(1)), []))
            elif found and line and re.match(r"[a-z]+ ", line):
                found[-1][1].extend(line.split())
    return found


def pack(number, words):
    values = {}
    i = 0
    while i < len(words):
        key = words[i]
        count = dict(KEYS).get(key)
        if count is None:
            sys.exit("group %d: unknown key %r" % (number, key))
        values[key] = [int(w, 0) for w in words[i + 1:i + 1 + count]]
        i += 1 + count
    shorts = []
    for key, count in KEYS:
        if len(values.get(key, [])) != count:
            sys.exit("group %d: %s needs %d values" % (number, key, count))
        shorts += values[key]
    row, flags = values["row"][0], values["flags"][0]
    if values["idle"] != [0, 0] and row not in IDLE_ROWS:
        sys.exit("group %d: row %d has no idle animation" % (number, row))
    if flags & 0x80 and row not in VAULT_ROWS:
        sys.exit("group %d: row %d has no vault animation" % (number, row))
    if flags & 0x100 and row not in SIGNAL_ROWS:
        sys.exit("group %d: row %d has no signal animation" % (number, row))
    reaction = values["reaction"][0]
    if reaction % 100 or not 0 <= reaction <= 1000:
        sys.exit("group %d: reaction must be 0-1000 in steps of 100" % number)
    shorts[31] = reaction // 100
    if values["weight"][0] <= 0:
        sys.exit("group %d: weight must be above 0" % number)
    return shorts


def main():
    found = groups(SRC)
    if [n for n, _ in found] != list(range(len(found))):
        sys.exit("groups must be numbered 0, 1, 2, ... in order")
    with open(OUT, "wb") as f:
        f.write(struct.pack(">h", len(found)))
        for number, words in found:
            f.write(struct.pack(">33h", *pack(number, words)))
    print("wrote %s: %d unit groups" % (OUT, len(found)))


if __name__ == "__main__":
    main()
