#!/usr/bin/env python3
"""Android steps of the Maven build (run by exec-maven-plugin in generate-sources).

1. Puts each AndroidX AAR's classes.jar and libs/*.jar on the class paths (target/classes for the
   main AARs, target/test-classes for the test-only ones).
2. Compiles src/main/res with the AARs' res/ through Debian's aapt into target/android/resources.ap_
   and writes the R classes of the libraries into target/generated-sources/aapt.
3. Fails when aapt's ids for the app differ from src/main/java/.../R.java, which stays the app's R.
4. Writes com/android/tools/test_config.properties for Robolectric.
5. Links src/main/java into target/main-src, leaving out the files named in the pom's app.excluded.
"""
import fnmatch, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1])
excluded = [p for p in re.split(r"[\s,]+", sys.argv[2] if len(sys.argv) > 2 else "") if p]
target = os.path.join(base, "target")
PACKAGE = "cn.lorreza.lightxgbeta"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(aar_dir, dest):
    for name in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    jar_path = os.path.join(target, "aar-jars", name + "-" + entry.replace("/", "_"))
                    os.makedirs(os.path.dirname(jar_path), exist_ok=True)
                    with open(jar_path, "wb") as out:
                        out.write(aar.read(entry))
                    with zipfile.ZipFile(jar_path) as jar:
                        for member in jar.namelist():
                            if not member.startswith("META-INF/") or member.endswith(".kotlin_module"):
                                jar.extract(member, dest)


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+)", out))


def extract_res(aar_dirs):
    known = framework_attrs()
    packages, res_dirs = [], []
    for aar_dir in aar_dirs:
        for name in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
            with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
                names = aar.namelist()
                manifest = aar.read("AndroidManifest.xml").decode("utf-8")
                package = re.search(r'package="([^"]+)"', manifest).group(1)
                if "R.txt" in names and aar.read("R.txt").strip():
                    packages.append(package)
                res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
                if not res:
                    continue
                root = os.path.join(target, "aar-res", name)
                for entry in res:
                    data = aar.read(entry)
                    if entry.endswith(".xml"):
                        text = data.decode("utf-8")
                        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                        text = re.sub(r'\s+android:(\w+)="[^"]*"',
                                      lambda m: m.group(0) if m.group(1) in known else "", text)
                        text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                                      lambda m: m.group(0) if m.group(1) in known else "", text)
                        text = re.sub(r'<attr name="android:(\w+)"\s*/>',
                                      lambda m: m.group(0) if m.group(1) in known else "", text)
                        data = text.encode("utf-8")
                    path = os.path.join(root, entry)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, "wb") as out:
                        out.write(data)
                res_dirs.append(os.path.join(root, "res"))
    return sorted(set(packages) - {PACKAGE}), res_dirs


def app_ids(path):
    ids, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)\s*\{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+)", line)
        if m and kind not in ("styleable",):
            ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def link_sources():
    src = os.path.join(base, "src", "main", "java")
    dest = os.path.join(target, "main-src")
    shutil.rmtree(dest, ignore_errors=True)
    for folder, _, files in os.walk(src):
        for name in files:
            path = os.path.join(folder, name)
            rel = os.path.relpath(path, src)
            if any(fnmatch.fnmatch(rel, pattern) for pattern in excluded):
                continue
            out = os.path.join(dest, rel)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            os.symlink(path, out)


def main():
    link_sources()
    marker = os.path.join(target, "aar-jars", ".done")
    if not os.path.exists(marker):
        unpack_classes(os.path.join(target, "aar", "main"), os.path.join(target, "classes"))
        unpack_classes(os.path.join(target, "aar", "test"), os.path.join(target, "test-classes"))
        open(marker, "w").close()
    packages, res_dirs = extract_res([os.path.join(target, "aar", "main"), os.path.join(target, "aar", "test")])
    gen = os.path.join(target, "generated-sources", "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(os.path.join(target, "android"), exist_ok=True)
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(target, "android", "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
               "-S", os.path.join(base, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        command += ["-A", assets]
    command += ["-I", FRAMEWORK, "--min-sdk-version", "24", "--extra-packages", ":".join(packages),
                "-J", gen, "-F", apk]
    subprocess.run(command, check=True)
    generated = os.path.join(gen, *PACKAGE.split("."), "R.java")
    given = app_ids(os.path.join(base, "src", "main", "java", *PACKAGE.split("."), "R.java"))
    made = app_ids(generated)
    wrong = {k: (hex(v), hex(made.get(k, 0))) for k, v in given.items() if made.get(k) != v}
    if wrong:
        sys.exit("aapt's ids differ from R.java: %s" % wrong)
    os.remove(generated)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                  % (manifest, apk, PACKAGE))


main()
