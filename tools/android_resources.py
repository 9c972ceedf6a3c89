#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied into target/aars and makes their resources with Debian's aapt.

Classes of the main AARs go to target/classes, those of test-only AARs to target/test-classes. aapt
makes the R classes of the app and of every AAR package, and target/resources.ap_, which
Robolectric reads through com/android/tools/test_config.properties.
"""
import pathlib
import re
import shutil
import subprocess
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
# android:lStar is newer than the API-29 framework-res that aapt is given; it is dropped before aapt
# and its id put back into the generated arrays, where the real framework of the host has it.
LSTAR_ID = 0x01010647

root = pathlib.Path(__file__).resolve().parent.parent
target = root / "target"
unpacked = target / "aar"
res_copies = target / "aar-res"
r_sources = target / "generated-sources" / "r"
for folder in (unpacked, res_copies, r_sources):
    shutil.rmtree(folder, ignore_errors=True)

main_aars = {path.name: path for path in (target / "aars" / "main").glob("*.aar")}
test_aars = {path.name: path for path in (target / "aars" / "test").glob("*.aar") if path.name not in main_aars}

packages = []
res_dirs = []
for name, aar, classes_dir in [(n, p, target / "classes") for n, p in sorted(main_aars.items())] + \
        [(n, p, target / "test-classes") for n, p in sorted(test_aars.items())]:
    folder = unpacked / name[:-4]
    with zipfile.ZipFile(aar) as archive:
        archive.extractall(folder)
    for jar in [folder / "classes.jar"] + sorted((folder / "libs").glob("*.jar")):
        if jar.exists():
            with zipfile.ZipFile(jar) as archive:
                archive.extractall(classes_dir)
    manifest = (folder / "AndroidManifest.xml").read_text(encoding="utf-8")
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    res = folder / "res"
    if res.is_dir() and any(res.iterdir()):
        copy = res_copies / name[:-4]
        shutil.copytree(res, copy)
        for values in copy.glob("values*/*.xml"):
            text = values.read_text(encoding="utf-8")
            # aapt v1 knows ids only in their long form.
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", fixed)
            if fixed != text:
                values.write_text(fixed, encoding="utf-8")
        res_dirs.append(copy)

r_sources.mkdir(parents=True)
command = [
    "aapt", "package", "-f", "-m", "--auto-add-overlay",
    "-M", str(root / "src" / "main" / "AndroidManifest.xml"),
    "-I", FRAMEWORK_RES,
    "-J", str(r_sources),
    "-F", str(target / "resources.ap_"),
    "--extra-packages", ":".join(sorted(set(packages))),
]
app_res = root / "src" / "main" / "res"
if app_res.is_dir():
    command += ["-S", str(app_res)]
for res in res_dirs:
    command += ["-S", str(res)]
subprocess.run(command, check=True)


ARRAY = re.compile(r"public static final int\[\] ColorStateListItem = \{([^}]*)\};")
for r_file in r_sources.rglob("R.java"):
    text = r_file.read_text(encoding="utf-8")
    array = ARRAY.search(text)
    if array is None:
        continue
    ids = sorted([int(value, 16) for value in re.findall(r"0x[0-9a-fA-F]+", array.group(1))] + [LSTAR_ID])
    lstar_index = ids.index(LSTAR_ID)
    # Indices at and after lStar's sorted place move up by one, as they are in the real framework.
    text = re.sub(
        r"(public static final int ColorStateListItem_\w+ = )(\d+);",
        lambda match: "%s%d;" % (match.group(1), int(match.group(2)) + (int(match.group(2)) >= lstar_index)),
        text,
    )
    text = ARRAY.sub(
        "public static final int ColorStateListItem_android_lStar=%d;\n"
        "    public static final int[] ColorStateListItem = {\n      %s\n    };"
        % (lstar_index, ", ".join("0x%08x" % value for value in ids)),
        text,
    )
    r_file.write_text(text, encoding="utf-8")

config = target / "test-classes" / "com" / "android" / "tools" / "test_config.properties"
config.parent.mkdir(parents=True, exist_ok=True)
config.write_text(
    "\n".join([
        "android_merged_manifest=%s" % (root / "src" / "main" / "AndroidManifest.xml"),
        "android_merged_resources=%s" % app_res,
        "android_merged_assets=%s" % (root / "src" / "main" / "assets"),
        "android_resource_apk=%s" % (target / "resources.ap_"),
        "android_custom_package=com.obvimex.PhotoColoursL",
    ]) + "\n",
    encoding="utf-8",
)
