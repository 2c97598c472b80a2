#!/usr/bin/env python3
"""Packs the mission maps data/maps/17.txt .. 24.txt into src/main/resources/17 .. 24 and writes the
tileset images 187 .. 190 (plain one-colour PNG strips of 8 tiles of 16 px).

Listing (one record a line, ';' starts a comment; positions are TILES, packed as pixels):
  legend C INDEX FLAGS     grid character C = tileset index INDEX with tile flags FLAGS
  grid ... end             the tile rows, one character a cell
  object KIND X Y ROUTE TRIGGER SECTIONS [:name]   (X,Y = tile centre; SECTIONS e.g. 0,1 or all)
  pickup ANIM X Y SECTIONS [:name]
  trigger X1 Y1 X2 Y2 MESSAGE AREA [:name]         (tiles X1..X2, Y1..Y2 inclusive)
  section X1 Y1 X2 Y2 STARTX STARTY GOAL ARG INTRO OUTRO
  route X,Y X,Y ... [:name]
  scene FLAGS LOOPS [:name]  followed by  step X Y MOVEMS HOLDMS TEXT SPRITE
A trailing ':name' names the record; a field '@name' is its index (objects, then pickups, share the spawn
numbering). -1 stays -1 in positions.

Binary (big-endian, read by Viewport with DataInputStream):
  short tileSize, short columns, short rows, short n, byte flags[n], byte tile[columns*rows]
  short count, count*6 shorts objects (kind, x, y, route, trigger, spawnMask)
  short count, count*4 shorts pickups (anim, x, y, spawnMask)
  short count, count*7 shorts triggers (x1, y1, x2, y2, fired 0, message, area)
  short count, count*11 shorts sections (left, top, right, bottom, startX, startY, goal, arg, intro, outro, 0)
  short count, per route: short n, n*2 shorts (x, y)
  short count, per scene: short flags, short loops, short n, n*6 shorts (x, y, moveMs, holdMs, text, sprite)
"""
import os
import struct
import sys
import zlib

TILE = 16
ROOT = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(ROOT, '..', 'src', 'main', 'resources')
TILESETS = {187: (0x4a6b2a, 8), 188: (0x7a7040, 8), 189: (0x6a6a6a, 8), 190: (0x8a6a40, 8)}


def png(width, height, rgb):
    row = b'\0' + bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]) * width
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def centre(t):
    t = int(t)
    return -1 if t == -1 else t * TILE + TILE // 2


def mask(text):
    if text == 'all':
        return -1
    m = 0
    for s in text.split(','):
        m |= 1 << int(s)
    return m - 65536 if m >= 32768 else m


def parse(path):
    m = {'legend': {}, 'grid': [], 'object': [], 'pickup': [], 'trigger': [], 'section': [], 'route': [], 'scene': []}
    names = {}
    lines = [l.split(';', 1)[0].split() for l in open(path)]
    i = 0
    while i < len(lines):
        f = lines[i]
        i += 1
        if not f:
            continue
        if f[-1].startswith(':'):
            kind = 'spawn' if f[0] in ('object', 'pickup') else f[0]
            names['@' + f[-1][1:]] = (kind, f[0], len(m[f[0]]))
            f = f[:-1]
        if f[0] == 'legend':
            m['legend'][f[1]] = (int(f[2]), int(f[3], 0))
        elif f[0] == 'grid':
            while lines[i][:1] != ['end']:
                m['grid'].append(lines[i][0])
                i += 1
            i += 1
        elif f[0] == 'step':
            m['scene'][-1][2].append(f[1:])
        elif f[0] == 'scene':
            m['scene'].append((f[1], f[2], []))
        else:
            m[f[0]].append(f[1:])
    objects = len(m['object'])

    def num(v):
        if v.startswith('@'):
            kind, table, index = names[v]
            return index + (objects if table == 'pickup' else 0)
        return int(v, 0)
    return m, num


def pack(path):
    m, num = parse(path)
    rows, cols = len(m['grid']), len(m['grid'][0])
    assert all(len(r) == cols for r in m['grid']), path + ': ragged grid'
    ntiles = max(v[0] for v in m['legend'].values()) + 1
    flags = [0] * ntiles
    for index, fl in m['legend'].values():
        flags[index] = fl
    b = struct.pack('>hhhh', TILE, cols, rows, ntiles) + bytes(flags)
    b += bytes(m['legend'][c][0] for r in m['grid'] for c in r)

    def table(records):
        nonlocal b
        b += struct.pack('>h', len(records))
        for r in records:
            b += struct.pack('>%dh' % len(r), *r)
    table([(num(k), centre(x), centre(y), num(r), num(t), mask(s)) for k, x, y, r, t, s in m['object']])
    table([(num(a), centre(x), centre(y), mask(s)) for a, x, y, s in m['pickup']])
    table([(int(x1) * TILE, int(y1) * TILE, (int(x2) + 1) * TILE, (int(y2) + 1) * TILE, 0, num(msg), num(area))
           for x1, y1, x2, y2, msg, area in m['trigger']])
    table([(int(x1) * TILE, int(y1) * TILE, (int(x2) + 1) * TILE, (int(y2) + 1) * TILE, centre(sx), centre(sy),
            num(g), num(a), num(intro), num(outro), 0) for x1, y1, x2, y2, sx, sy, g, a, intro, outro in m['section']])
    b += struct.pack('>h', len(m['route']))
    for r in m['route']:
        pts = [centre(v) for p in r for v in p.split(',')]
        b += struct.pack('>h%dh' % len(pts), len(pts) // 2, *pts)
    b += struct.pack('>h', len(m['scene']))
    for fl, loops, steps in m['scene']:
        b += struct.pack('>hhh', int(fl, 0), int(loops), len(steps))
        for x, y, move, hold, text, sprite in steps:
            b += struct.pack('>6h', centre(x), centre(y), int(move), int(hold), num(text), num(sprite))
    return b


def main():
    for rid, (rgb, count) in TILESETS.items():
        with open(os.path.join(OUT, str(rid)), 'wb') as f:
            f.write(png(count * TILE, TILE, rgb))
    for rid in range(17, 25):
        data = pack(os.path.join(ROOT, 'maps', '%d.txt' % rid))
        with open(os.path.join(OUT, str(rid)), 'wb') as f:
            f.write(data)
        print(rid, len(data), 'bytes')


if __name__ == '__main__':
    sys.exit(main())
