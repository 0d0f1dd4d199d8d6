#!/usr/bin/env python3
"""Recomputes the pom's <excludes>: the main classes that do not compile yet, to a fixed point.

Run from the project's root after `mvn -o generate-sources` (aapt's R must exist):
    python3 tools/excludes.py
Compiles src/main/java with the stand-ins and R, drops each file with an error, and repeats until the
rest compiles; then writes the dropped files into pom.xml between the <excludes> tags.
"""
import os, re, subprocess, sys

root = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
cpfile = os.path.join(root, "target", "classpath.txt")
subprocess.run(["mvn", "-o", "-q", "dependency:build-classpath", "-Dmdep.outputFile=" + cpfile], cwd=root, check=True)
cp = open(cpfile).read().strip() + ":" + os.path.join(root, "target", "classes")
srcs = []
for d in ("src/main/java", "stubs/libs", "target/generated-sources/r"):
    for dp, _, fn in os.walk(os.path.join(root, d)):
        srcs += [os.path.join(dp, f) for f in fn if f.endswith(".java")]
out = os.path.join(root, "target", "excludes-check")
excluded = set()
while True:
    files = [f for f in srcs if f not in excluded]
    listing = os.path.join(root, "target", "excludes-files.txt")
    open(listing, "w").write("\n".join(files))
    r = subprocess.run(["javac", "--release", "8", "-nowarn", "-Xmaxerrs", "100000", "-implicit:none",
                        "-sourcepath", "/nonexistent", "-d", out, "-cp", cp, "@" + listing],
                       capture_output=True, text=True, cwd=root)
    bad = set(re.findall(r"^(/\S+\.java):\d+: error", r.stderr, re.M))
    if not bad:
        break
    excluded |= bad
main = os.path.join(root, "src", "main", "java") + "/"
others = sorted(f for f in excluded if not f.startswith(main))
if others:
    print("These fail and are not first-commit sources:\n  " + "\n  ".join(others))
rows = "".join("            <exclude>%s</exclude>\n" % f[len(main):] for f in sorted(excluded) if f.startswith(main))
pom = os.path.join(root, "pom.xml")
text = open(pom).read()
text = re.sub(r"<excludes>.*?</excludes>", "<excludes>\n" + rows + "          </excludes>", text, flags=re.S)
open(pom, "w").write(text)
print("%d excluded" % len(excluded))
