#!/usr/bin/env python3
"""Packs data/sprites.txt into src/main/resources/0 (sprite frames), 1 (palette and animation-type table)
and one plain-colour placeholder PNG per sprite resource and direct image (src/main/resources/<id>).
Run from anywhere: python3 data/pack_sprites.py"""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(ROOT, '..', 'src', 'main', 'resources')
IMAGE_SLOTS = 192      # resource ids 0..191
POSE_BASE = 600        # sprite id of animation type t facing d = POSE_BASE + 8 * t + d


def pair(text, sep):
    a, b = text.split(sep)
    return int(a), int(b)


def ids(text):
    if '-' in text[1:]:
        a, b = pair(text, '-')
        return range(a, b + 1)
    return [int(text)]


def png(w, h, rgb):
    row = b'\x00' + bytes(rgb) * w
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def colour(text):
    return [int(text[i:i + 2], 16) for i in (0, 2, 4)]


def main():
    palette = {}
    resources = {}      # res id -> [colour, width, height]
    images = {}         # image id -> (w, h, colour)
    sprites = {}        # sprite id -> dict
    order = []
    default = None
    muzzle = {}
    poses = {}
    for line in open(os.path.join(ROOT, 'sprites.txt')):
        t = line.split('#')[0].split()
        if not t:
            continue
        kind = t[0]
        if kind == 'palette':
            palette[int(t[1])] = int(t[2], 16)
        elif kind == 'res':
            r = int(t[1])
            assert r not in resources and 0 < r < IMAGE_SLOTS, line
            resources[r] = [colour(t[2]), 0, 0]
        elif kind == 'image':
            w, h = pair(t[2], 'x')
            images[int(t[1])] = (w, h, colour(t[3]))
        elif kind in ('sprite', 'default', 'pose'):
            head = t[1] if kind != 'default' else None
            rest = t[2:] if kind != 'default' else t[1:]
            w, h = pair(rest[2], 'x')
            ox, oy = pair(rest[3], ',')
            s = {'res': int(rest[0]), 'frames': int(rest[1]), 'w': w, 'h': h, 'ox': ox, 'oy': oy,
                 'ms': int(rest[4]), 'shared': 'shared' in rest[5:], 'anchors': {}}
            assert s['res'] in resources and s['frames'] > 0 and s['ms'] > 0, line
            if kind == 'default':
                s['shared'] = True
                default = s
            elif kind == 'pose':
                s['kind'] = rest[5]
                poses[int(head)] = s
            else:
                for i in ids(head):
                    assert i not in sprites, line
                    sprites[i] = dict(s, anchors={})
                    order.append(i)
        elif kind == 'anchor':
            s = sprites[int(t[1])]
            s['anchors'][int(t[2])] = [pair(p, ',') for p in t[3:]]
        elif kind == 'muzzle':
            muzzle[int(t[1])] = pair(t[2], ',')
        else:
            raise ValueError(line)

    type_count = max(poses) + 1
    count = POSE_BASE + 8 * type_count
    table = []
    for ty in range(type_count):
        p = poses[ty]
        for d in range(8):
            sid = POSE_BASE + 8 * ty + d
            s = dict(p, anchors={})
            point = muzzle[d] if p['kind'] == 'muzzle' else (0, 0)
            for f in range(p['frames']):
                s['anchors'][f] = [point]
            sprites[sid] = s
            order.append(sid)
            table.append(sid)

    # layout: each sprite a row of frames under the previous sprite of its resource
    def place(s):
        r = resources[s['res']]
        s['x'], s['y'] = 0, r[2]
        r[1] = max(r[1], s['w'] * (1 if s['shared'] else s['frames']))
        r[2] += s['h']
    for i in order:
        place(sprites[i])
    place(default)

    frames = []
    anchor_count = 0
    for i in range(count):
        s = sprites.get(i, default if i < POSE_BASE else None)
        assert s is not None, i
        rec = struct.pack('>B', s['frames'])
        for f in range(s['frames']):
            x = s['x'] + (0 if s['shared'] else f * s['w'])
            points = s['anchors'].get(f, [])
            anchor_count += len(points)
            rec += struct.pack('>8hB', s['res'], x, s['y'], s['w'], s['h'], s['ox'], s['oy'], s['ms'], len(points))
            for px, py in points:
                rec += struct.pack('>2h', px, py)
        frames.append((s['frames'], rec))
    total = sum(n for n, _ in frames)
    with open(os.path.join(OUT, '0'), 'wb') as f:
        f.write(struct.pack('>4H', count, total, anchor_count, IMAGE_SLOTS))
        for _, rec in frames:
            f.write(rec)
    with open(os.path.join(OUT, '1'), 'wb') as f:
        f.write(struct.pack('>B', len(palette)))
        for k in range(len(palette)):
            f.write(struct.pack('>I', palette[k]))
        f.write(struct.pack('>H', type_count))
        f.write(struct.pack('>%dh' % len(table), *table))
    for r, (rgb, w, h) in resources.items():
        with open(os.path.join(OUT, str(r)), 'wb') as f:
            f.write(png(w or 8, h or 8, rgb))
    for r, (w, h, rgb) in images.items():
        with open(os.path.join(OUT, str(r)), 'wb') as f:
            f.write(png(w, h, rgb))
    print('%d sprites, %d frames, %d anchors, %d types, %d images' % (count, total, anchor_count, type_count,
                                                                     len(resources) + len(images)))


if __name__ == '__main__':
    main()
