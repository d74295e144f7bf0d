#!/usr/bin/env python3
"""Recomputes the pom's compile exclusion list: compiles src/main/java (less the A.N.java parts)
with javac, drops every file that fails, repeats until the rest compiles, and writes the failing
files between the EXCLUDES markers of pom.xml. Run `mvn -q generate-sources` first (R classes and
AAR classes in target/). Usage: tools/compile-set.py [--dry]"""
import glob, os, re, subprocess, sys, tempfile
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
src = os.path.join(root, "src/main/java")
cpfile = os.path.join(root, "target/compile-set.cp")
subprocess.run(["mvn", "-q", "dependency:build-classpath", "-Dmdep.outputFile=" + cpfile,
                "-Dmdep.includeScope=compile"], cwd=root, check=True, stdout=subprocess.DEVNULL)
cp = [x for x in open(cpfile).read().strip().split(":") if not x.endswith(".aar")]
cp = ":".join(cp + [os.path.join(root, "target/classes")])
files = [f for f in sorted(glob.glob(src + "/**/*.java", recursive=True))
         if not re.search(r"\.\d+\.java$", f)]
extra = sorted(glob.glob(root + "/target/generated-sources/r/**/*.java", recursive=True)
               + glob.glob(root + "/stubs/lib/**/*.java", recursive=True))
bad = set()
out = tempfile.mkdtemp()
while True:
    cur = [f for f in files if f not in bad]
    lst = os.path.join(out, "files.txt")
    open(lst, "w").write("\n".join(cur + extra))
    r = subprocess.run(["javac", "--release", "17", "-nowarn", "-Xmaxerrs", "100000", "-proc:none",
                        "-d", out, "-cp", cp, "-sourcepath", "", "@" + lst], capture_output=True, text=True)
    errs = set(re.findall(r"^(/\S+\.java):\d+: error", r.stderr, re.M))
    print(f"{len(cur)} files, errors in {len(errs)}", file=sys.stderr)
    if r.returncode == 0:
        break
    if not errs - bad:
        sys.exit("errors outside src/main/java:\n" + r.stderr[-4000:])
    bad |= errs
rel = sorted(os.path.relpath(f, src) for f in bad)
parts = sorted(os.path.relpath(f, src) for f in glob.glob(src + "/**/*.java", recursive=True)
               if re.search(r"\.\d+\.java$", f))
print(f"compiles: {len(files) - len(bad)}, excluded: {len(rel)} (+{len(parts)} parts)")
if "--dry" not in sys.argv:
    pom = os.path.join(root, "pom.xml")
    s = open(pom).read()
    body = "".join(f"            <exclude>{p}</exclude>\n" for p in parts + rel)
    s = re.sub(r"(<!--EXCLUDES-->\n).*?(          </excludes>)", lambda m: m.group(1) + body + m.group(2), s, flags=re.S)
    open(pom, "w").write(s)
