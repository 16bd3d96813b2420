# Unpacks the AARs that Maven resolved (target/aars.txt, target/test-aars.txt): their classes go to
# target/classes (test-only ones to target/test-classes); then Debian's aapt builds R and the resource
# apk from the app's res/ and the AARs' res/, dependents before their dependencies.
import os, re, subprocess, sys, zipfile

target = sys.argv[1]
def listed(name):
    with open(os.path.join(target, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]
main, test = listed("aars.txt"), listed("test-aars.txt")
unpacked = {}
for aar in main + [t for t in test if t not in main]:
    out = os.path.join(target, "aar", os.path.basename(aar)[:-4])
    classes = os.path.join(target, "classes" if aar in main else "test-classes")
    if not os.path.isdir(out):
        zipfile.ZipFile(aar).extractall(out)
        jars = [os.path.join(out, "classes.jar")] + [os.path.join(out, "libs", j) for j in os.listdir(os.path.join(out, "libs"))] if os.path.isdir(os.path.join(out, "libs")) else [os.path.join(out, "classes.jar")]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if n.endswith(".class")])
    if aar in main:
        unpacked[aar] = out

def artifact(aar):  # .../group/path/artifact/version/artifact-version.aar
    return os.path.basename(os.path.dirname(os.path.dirname(aar)))
deps = {}
for aar in unpacked:
    pom = aar[:-4] + ".pom"
    text = open(pom).read() if os.path.exists(pom) else ""
    deps[artifact(aar)] = set(re.findall(r"<artifactId>([^<]+)</artifactId>", text)[1:])
order, done = [], set()
def visit(a):  # post-order: dependencies first, reversed below
    if a in done: return
    done.add(a)
    for d in sorted(deps.get(a, ())):
        if d in deps: visit(d)
    order.append(a)
for a in sorted(deps): visit(a)
by_name = {artifact(a): unpacked[a] for a in unpacked}
res, packages = [], []
for a in reversed(order):
    out = by_name[a]
    if os.path.isdir(os.path.join(out, "res")):
        res += ["-S", os.path.join(out, "res")]
    rtxt = os.path.join(out, "R.txt")
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        packages.append(re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1))
rdir = os.path.join(target, "generated-sources", "r")
os.makedirs(rdir, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
       "-S", "src/main/res"] + res + ["--extra-packages", ":".join(packages),
       "-J", rdir, "-F", os.path.join(target, "resources.ap_")]
run = subprocess.run(cmd, capture_output=True, text=True)
if run.returncode != 0:
    sys.exit("aapt failed:\n" + run.stdout + run.stderr)
