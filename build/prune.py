#!/usr/bin/env python3
"""Developer tool: compiles, and adds every file of src/main/java or src/test/java that fails to build/excluded.txt,
until the rest compiles. A file taken off the list by hand is put back if it still fails."""
import re, subprocess, sys, os
os.chdir(os.path.dirname(os.path.abspath(__file__)) + '/..')
LIST = 'build/excluded.txt'
PAT = re.compile(r'target/src-(?:main|test)/([^\s:\[]+\.(?:java|kt))')
for rnd in range(60):
    out = subprocess.run(['mvn', '-B', '-o', '-q', 'clean', 'test-compile'], capture_output=True, text=True).stdout
    bad = {m for line in out.splitlines() if line.startswith('[ERROR]') or line.startswith('e: ') for m in PAT.findall(line)}
    if 'BUILD FAILURE' not in out and not bad and '[ERROR]' not in out:
        print('compiles after', rnd, 'rounds'); sys.exit(0)
    if not bad:
        print(out[-5000:]); sys.exit(1)
    cur = set(l.strip() for l in open(LIST) if l.strip())
    cur |= bad
    open(LIST, 'w').write(''.join(p + '\n' for p in sorted(cur)))
    print('round', rnd, 'excluded', len(bad), 'now', len(cur), flush=True)
sys.exit(1)
