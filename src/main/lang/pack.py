#!/usr/bin/env python3
"""Packs the text settings files of this folder (lines "key=text") into the
binary form of bcgz.core.Settings: type (short), field count (short), then
per field its key (short), kind 0 (a String) and the text (as writeUTF).
Usage: pack.py <output folder> <name>..."""
import os
import struct
import sys


def pack(lines):
    fields = []
    for line in lines:
        key, text = line.rstrip("\n").split("=", 1)
        data = text.encode("utf-8")
        fields.append(struct.pack(">hbH", int(key), 0, len(data)) + data)
    return struct.pack(">hh", 0, len(fields)) + b"".join(fields)


out = sys.argv[1]
os.makedirs(out, exist_ok=True)
for name in sys.argv[2:]:
    with open(os.path.join(os.path.dirname(__file__), name + ".txt"), encoding="utf-8") as f:
        data = pack(f)
    with open(os.path.join(out, name), "wb") as f:
        f.write(data)
