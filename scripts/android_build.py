#!/usr/bin/env python3
"""Android part of the Maven build (generate-sources), in place of the Android Gradle plugin.

1. Unpacks each AAR that Maven copied to target/aars: its classes.jar (and libs/*.jar) into
   target/classes, so they are on the compile and the test class path.
2. Compiles src/main/res with every AAR's res/ into one resource package with Debian's aapt,
   with R.java for the app, for each AAR package and for the project's own R packages.
3. Writes com/android/tools/test_config.properties so that Robolectric loads that package.
4. Builds the stand-in native libraries under stubs/native (if any) into target/native.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "target"))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# the project's own R packages besides the manifest's: one set of ids serves them all
OWN_R_PACKAGES = ["com.drasanix.unibase", "com.elrovex.choosefiles", "io.dcloud.feature.hw",
                  "io.dcloud.feature.ad.bd", "io.dcloud.feature.ad.csj",
                  "io.dcloud.ads.poly.adapter.gdt"]


def newer(src, stamp):
    return not os.path.exists(stamp) or os.path.getmtime(src) > os.path.getmtime(stamp)


def unpack_jar(data, dest):
    with zipfile.ZipFile(data) as z:
        for name in z.namelist():
            # META-INF keeps the services and the .kotlin_module files (Kotlin finds top-level
            # functions through them)
            if name.endswith("/") or name.startswith("META-INF/") and not (
                    name.startswith("META-INF/services/") or name.endswith(".kotlin_module")):
                continue
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(z.read(name))


def fix_values(text):
    # aapt (not aapt2) syntax: <id name=..> tags, and no format on a re-declared android: attr
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    return re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)


def unpack_aars():
    classes = os.path.join(TARGET, "classes")
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(TARGET, "aar", name)
        stamp = os.path.join(out, ".done")
        if newer(aar, stamp):
            shutil.rmtree(out, ignore_errors=True)
            os.makedirs(out)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
                if os.path.exists(jar):
                    unpack_jar(jar, classes)
            for xml in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
                with open(xml, encoding="utf-8") as f:
                    text = f.read()
                fixed = fix_values(text)
                if fixed != text:
                    with open(xml, "w", encoding="utf-8") as f:
                        f.write(fixed)
            open(stamp, "w").close()
        with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
    return res_dirs, packages


def declare_ids(res_dirs):
    # @id references that come before their @+id: declare every id up front
    ids = set()
    for res in res_dirs:
        for xml in glob.glob(os.path.join(res, "*", "*.xml")):
            with open(xml, encoding="utf-8", errors="ignore") as f:
                ids.update(re.findall(r'@\+?id/([A-Za-z0-9_]+)', f.read()))
    gen = os.path.join(TARGET, "generated-res")
    os.makedirs(os.path.join(gen, "values"), exist_ok=True)
    with open(os.path.join(gen, "values", "ids.xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for i in sorted(ids):
            f.write(f'  <item type="id" name="{i}"/>\n')
        f.write("</resources>\n")
    return gen


def build_natives():
    src = os.path.join(ROOT, "stubs", "native")
    if not os.path.isdir(src):
        return
    out = os.path.join(TARGET, "native")
    os.makedirs(out, exist_ok=True)
    java_home = os.environ.get("JAVA_HOME") or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("javac"))))
    inc = os.path.join(java_home, "include")
    for lib in sorted(os.listdir(src)):
        files = sorted(glob.glob(os.path.join(src, lib, "*.c")))
        if not files:
            continue
        so = os.path.join(out, f"lib{lib}.so")
        if os.path.exists(so) and all(os.path.getmtime(c) <= os.path.getmtime(so) for c in files):
            continue
        subprocess.check_call(["gcc", "-shared", "-fPIC", "-O2", "-I", inc, "-I", os.path.join(inc, "linux"),
                               "-o", so] + files + ["-lm"])


def main():
    res_dirs, packages = unpack_aars()
    app_res = os.path.join(ROOT, "src", "main", "res")
    all_res = ([app_res] if os.path.isdir(app_res) else []) + res_dirs
    gen_res = declare_ids(all_res)
    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(TARGET, "resources.ap_")
    extra = sorted(set(packages + OWN_R_PACKAGES))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
           "-I", FRAMEWORK, "-F", apk, "-J", r_dir, "--extra-packages", ":".join(extra)]
    for res in all_res + [gen_res]:
        cmd += ["-S", res]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    # the AARs' assets too (e.g. pdfbox-android's fonts and glyph lists), as the Android build packs them
    for aar_assets in sorted(glob.glob(os.path.join(TARGET, "aar", "*", "assets"))):
        cmd += ["-A", aar_assets]
    subprocess.check_call(cmd)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={apk}\n")
    build_natives()


if __name__ == "__main__":
    main()
