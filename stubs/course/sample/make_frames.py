#!/usr/bin/env python3
# Writes the sample course's binary frame.scn files, in the layout FrameData, QuestionControl,
# ExpectationAnswerControl and DivergenceControl read: "SCAI", 24 bytes, screen mode, then
# "FRME" + 4-byte size + 2 lead bytes + tagged entries. Run from this folder.
import os, struct

def frame(name, tags=b""):
    body = b"\0\0" + tags
    os.makedirs(name, exist_ok=True)
    with open(os.path.join(name, "frame.scn"), "wb") as f:
        f.write(b"SCAI" + bytes(24) + b"\0" + b"FRME" + struct.pack(">I", len(body)) + body)

def question(no, goal, answer, free=b""):
    entry = b"C0 \x05" + answer + b"\0" + (b"CM" + struct.pack(">H", len(free)) + free if free else b"")
    ex = b"\x01" + struct.pack(">H", len(entry)) + entry
    body = b"GL" + goal + b"SP\x05" + b"EXPA" + struct.pack(">I", len(ex)) + ex
    return b"CTRL" + struct.pack(">I", 1 + len(body)) + bytes([no]) + body

def branches(*conds):
    data = b"".join(struct.pack(">H", len(c)) + c for c in conds)
    return b"DECI" + struct.pack(">I", 1 + len(data)) + bytes([len(conds)]) + data

for d in ("d0000001", "d0000002", "d0000004", "d0000005", "d0000007"):
    frame(d)
frame("d0000006", b"BLY")  # attribute Y: calls the teacher
# two questions, two trials: right answers "CC" (message 1), time over "T" (message 4),
# anything else "Z": retry message 2, then final message 3
frame("d0000003", b"QN\x02CN\x02PO\x00\x02WT\x00\x1eTM\x03"
      + question(1, b"10", b"3", b"A(V01+1)") + question(2, b"20", b"tokyo")
      + branches(b"CC\0ME\x01", b"T\0ME\x04", b"Z\0MS\x02ME\x03"))
