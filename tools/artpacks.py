#!/usr/bin/env python3
"""Writes an art pack (the zip that model.ArtCoreData reads) for every enabled picture duplicate of
the bundled catalogue: assets/resource/Pictures/<Obj_Dir>/<Dup_Dir>/<Duplicate_ID>.pak, and lists
each in assets/resource/index.json so that the folder sync copies it.

Each picture is plain flat shapes: background bands of two colours, a grid of shapes (some with a
ring of another colour), a 1-pixel outline between areas and the colour number at each cell.
The same id always gives the same picture.

Run from the repository root: python3 tools/artpacks.py
"""
import csv, hashlib, json, os, random, struct, sys, zipfile, zlib

N = 256
ROOT = 'src/main/assets/resource'
PALETTE = [0xE53935, 0xFB8C00, 0xFDD835, 0x43A047, 0x00ACC1, 0x1E88E5, 0x8E24AA, 0xD81B60,
           0x6D4C41, 0x90A4AE, 0xA5D6A7, 0xFFCC80]
# 3 x 5 digits, one string of 15 bits a digit, row by row
DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111',
          '101101111001001', '111100111001111', '111100111101111', '111001001001001',
          '111101111101111', '111101111001111']


def picture(seed):
    rnd = random.Random(seed)
    colors = rnd.sample(PALETTE, rnd.randint(5, 6))
    k = len(colors)
    m = bytearray(N * N)
    bands = 4
    for y in range(N):
        v = 1 + (y * bands // N) % 2
        m[y * N:(y + 1) * N] = bytes([v]) * N
    slot = N // 3
    for i in range(9):
        cx, cy = (i % 3) * slot + slot // 2, (i // 3) * slot + slot // 2
        color = 3 + i % (k - 2)
        inner = 3 + (i + 1) % (k - 2) if rnd.random() < 0.4 else 0
        kind = rnd.choice('crd')
        r = rnd.randint(slot // 4, slot // 2 - 6)
        for y in range(cy - r, cy + r + 1):
            for x in range(cx - r, cx + r + 1):
                dx, dy = abs(x - cx), abs(y - cy)
                d = {'c': (dx * dx + dy * dy) ** 0.5, 'r': max(dx, dy), 'd': dx + dy}[kind]
                if d <= r:
                    m[y * N + x] = inner if inner and d <= r // 2 else color
    # outline: a pixel whose right or lower neighbour differs becomes line (0)
    out = bytearray(m)
    for y in range(N):
        for x in range(N):
            v = m[y * N + x]
            if (x + 1 < N and m[y * N + x + 1] != v) or (y + 1 < N and m[(y + 1) * N + x] != v):
                out[y * N + x] = 0
    return colors, drop_small(out)


def areas(m):
    """(colour, pixel list) of each connected area, in scan order."""
    seen = bytearray(N * N)
    result = []
    for s in range(N * N):
        if m[s] == 0 or seen[s]:
            continue
        seen[s] = 1
        stack, pixels = [s], []
        while stack:
            p = stack.pop()
            pixels.append(p)
            x, y = p % N, p // N
            for q, ok in ((p - 1, x > 0), (p + 1, x < N - 1), (p - N, y > 0), (p + N, y < N - 1)):
                if ok and not seen[q] and m[q] == m[s]:
                    seen[q] = 1
                    stack.append(q)
        result.append((m[s], pixels))
    return result


def drop_small(m):
    for color, pixels in areas(m):
        if len(pixels) < 40:
            for p in pixels:
                m[p] = 0
    return m


def png(width, height, palette, pixels):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(pixels[y * width:(y + 1) * width]) for y in range(height))
    plte = b''.join(struct.pack('>I', c)[1:] for c in palette)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def outline_image(colors, m):
    """White, black lines, the colour number in grey at the middle of each cell."""
    img = bytearray(1 if v == 0 else 0 for v in m)
    for color, pixels in areas(m):
        cx = sum(p % N for p in pixels) // len(pixels)
        cy = sum(p // N for p in pixels) // len(pixels)
        text = str(color)
        x0 = cx - (len(text) * 4 - 1) // 2
        for i, ch in enumerate(text):
            bits = DIGITS[int(ch)]
            for b in range(15):
                x, y = x0 + i * 4 + b % 3, cy - 2 + b // 3
                if bits[b] == '1' and 0 <= x < N and 0 <= y < N and m[y * N + x] == color:
                    img[y * N + x] = 2
    return img


def write_pack(path, seed):
    colors, m = picture(seed)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with zipfile.ZipFile(path, 'w') as z:
        info = zipfile.ZipInfo('colors.txt', (1980, 1, 1, 0, 0, 0))
        z.writestr(info, ''.join('FF%06X\n' % c for c in colors), zipfile.ZIP_DEFLATED)
        info = zipfile.ZipInfo('index.bin', (1980, 1, 1, 0, 0, 0))
        z.writestr(info, bytes(m), zipfile.ZIP_DEFLATED)
        info = zipfile.ZipInfo('outline.png', (1980, 1, 1, 0, 0, 0))
        z.writestr(info, png(N, N, [0xFFFFFF, 0x000000, 0x9E9E9E], outline_image(colors, m)))
        info = zipfile.ZipInfo('texture.png', (1980, 1, 1, 0, 0, 0))
        z.writestr(info, png(N, N, [0x000000] + colors, m))


def rows(name):
    with open(os.path.join(ROOT, 'Config', name)) as f:
        return list(csv.reader(f))[3:]


def main():
    objects = {r[0]: r[4] for r in rows('Picture_Object.csv') if len(r) > 4 and r[1].strip() == '1'}
    with open(os.path.join(ROOT, 'index.json')) as f:
        index = json.load(f)
    for r in rows('Picture_Duplicate.csv'):
        if len(r) > 4 and r[1].strip() == '1' and r[2] in objects:
            path = '%s/Pictures/%s/%s/%s.pak' % (ROOT, objects[r[2]], r[4], r[0])
            write_pack(path, r[0])
            with open(path, 'rb') as f:
                md5 = hashlib.md5(f.read()).hexdigest()
            node = index['Resource'].setdefault('Pictures', {})
            for part in (objects[r[2]], r[4]):
                node = node.setdefault(part, {})
            node[r[0] + '.pak'] = {'md5': md5}
            print(path, os.path.getsize(path))
    with open(os.path.join(ROOT, 'index.json'), 'w') as f:
        json.dump(index, f, indent=1, sort_keys=True)
        f.write('\n')


if __name__ == '__main__':
    sys.exit(main())
