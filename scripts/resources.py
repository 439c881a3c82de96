#!/usr/bin/env python3
"""Build step (Maven's generate-sources): makes the Android part of the build with Debian's aapt.

- installs aapt and framework-res.apk when the machine lacks them;
- unpacks each AAR's classes.jar into target/classes (test-only AARs into target/test-classes);
- compiles the app's resources with every AAR's into target/app.ap_, keeping the ids of the checked-in
  R.java files through a generated public.xml, and fails when the table disagrees with them;
- writes each library's R class (its R.txt's fields, the table's values) into target/generated-sources/r;
- writes Robolectric's test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.abspath(sys.argv[1])
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
APP_RES = os.path.join(ROOT, 'src/main/res')
CHECKED_IN_R = ['src/main/java/com/taltavel/tv/R.java', 'src/main/java/androidx/recyclerview/R.java']
OWN_PACKAGES = {'com.taltavel.tv', 'androidx.recyclerview'}


def ensure_tools():
    if shutil.which('aapt') and os.path.exists(FRAMEWORK):
        return
    subprocess.run(['apt-get', 'update', '-qq'], check=True)
    subprocess.run(['apt-get', 'install', '-y', '-qq', 'aapt', 'android-framework-res'], check=True)


def unpack_aars():
    """Returns (package, res dir or None, R.txt path) for each main AAR."""
    libs = []
    main = set(os.listdir(os.path.join(T, 'aar/main')))
    for name in sorted(os.listdir(os.path.join(T, 'aar/all'))):
        out = os.path.join(T, 'aar-unpacked', name[:-4])
        with zipfile.ZipFile(os.path.join(T, 'aar/all', name)) as aar:
            aar.extractall(out)
        classes = os.path.join(out, 'classes.jar')
        if os.path.exists(classes):
            with zipfile.ZipFile(classes) as jar:
                jar.extractall(os.path.join(T, 'classes' if name in main else 'test-classes'))
        if name not in main:
            continue
        package = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml')).read()).group(1)
        res = os.path.join(out, 'res')
        if os.path.isdir(res):
            clean_for_aapt(res)
        libs.append((package, res if os.path.isdir(res) else None, os.path.join(out, 'R.txt')))
    return libs


def clean_for_aapt(res):
    """aapt v1 reads neither the short <id name/> form nor styleable members newer than API 29."""
    for folder in os.listdir(res):
        if not folder.startswith('values'):
            continue
        for f in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, f)
            text = open(path, encoding='utf-8').read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', fixed)
            if fixed != text:
                open(path, 'w', encoding='utf-8').write(fixed)


def aapt(res_dirs, apk, symbols):
    os.makedirs(symbols, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK, '-F', apk,
           '-J', symbols, '--output-text-symbols', symbols]
    for d in res_dirs:
        cmd += ['-S', d]
    subprocess.run(cmd, check=True)
    return read_symbols(os.path.join(symbols, 'R.txt'))


def read_symbols(path):
    """R.txt as {(type, name): value}, where a styleable array's value is a list."""
    table = {}
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        kind, rtype, name, value = parts
        if kind == 'int[]':
            table[(rtype, name)] = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', value)]
        else:
            table[(rtype, name)] = int(value.strip(), 0)
    return table


def read_checked_in(path):
    """{(type, field): value} of a checked-in R.java; an array's value is a list."""
    text = open(os.path.join(ROOT, path)).read()
    classes = [(m.start(), m.group(1)) for m in re.finditer(r'class (\w+)', text)]
    fields = {}
    for m in re.finditer(r'public static int(\[\])? (\w+) = ([^;]+);', text):
        rtype = [name for at, name in classes if at < m.start()][-1]
        numbers = [int(v) for v in re.findall(r'\d+', m.group(3))]
        fields[(rtype, m.group(2))] = numbers if m.group(1) else numbers[0]
    return fields


def real_names(apk):
    """{(type, java field): resource name}, e.g. ('style', 'Theme_TaltavelTV') -> 'Theme.TaltavelTV'."""
    out = subprocess.run(['aapt', 'dump', 'resources', apk], check=True, capture_output=True, text=True).stdout
    names = {}
    for rtype, name in re.findall(r'spec resource 0x[0-9a-f]+ [\w.]+:(\w+)/(\S+):', out):
        names[(rtype, name.replace('.', '_'))] = name
    return names


def public_xml(given, first_table, apk):
    names = real_names(apk)
    used = {v >> 16 & 0xff for (t, n), v in given.items() if not isinstance(v, list)}
    given_types = {t for (t, n), v in given.items() if not isinstance(v, list)}
    # Ids that only layouts declare (@+id) are not defined yet when aapt reads public.xml.
    lines = ['<item type="id" name="%s"/>' % names[(t, n)] for (t, n) in sorted(given) if t == 'id']
    for (rtype, field), value in sorted(given.items()):
        if rtype != 'styleable':
            lines.append('<public type="%s" name="%s" id="0x%08x"/>' % (rtype, names[(rtype, field)], value))
    free = (i for i in range(0x04, 0x100) if i not in used)
    for rtype in sorted({t for (t, n) in first_table if t != 'styleable'} - given_types):
        field = min(n for (t, n) in first_table if t == rtype)
        lines.append('<public type="%s" name="%s" id="0x7f%02x0000"/>' % (rtype, names[(rtype, field)], next(free)))
    folder = os.path.join(T, 'generated-res/values')
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n    ' + '\n    '.join(lines) + '\n</resources>\n')


def library_r(package, r_txt, table):
    """The library's R class: its own R.txt's fields with the compiled table's values."""
    symbols = read_symbols(r_txt)
    if not symbols:
        return
    arrays = {name: v for (rtype, name), v in symbols.items() if isinstance(v, list)}
    indexes = [(name, v) for (rtype, name), v in symbols.items() if rtype == 'styleable' and not isinstance(v, list)]
    classes = {}
    for (rtype, name) in symbols:
        if rtype != 'styleable':
            classes.setdefault(rtype, []).append('public static int %s = 0x%08x;' % (name, table[(rtype, name)]))
    styleable = []
    for sname, members in sorted(arrays.items()):
        slots = [None] * len(members)
        for field, index in indexes:
            if field.startswith(sname + '_') and index < len(members) and slots[index] is None:
                # A framework member keeps its id from R.txt; the library's own take the table's.
                own = ('attr', field[len(sname) + 1:])
                slots[index] = (members[index] or table[own], field)
        if None in slots:
            sys.exit('resources.py: cannot place every member of styleable %s.%s' % (package, sname))
        ordered = sorted(slots)
        styleable.append('public static int[] %s = { %s };' % (sname, ', '.join('0x%08x' % v for v, f in ordered)))
        styleable += ['public static int %s = %d;' % (f, i) for i, (v, f) in enumerate(ordered)]
    if styleable:
        classes['styleable'] = styleable
    folder = os.path.join(T, 'generated-sources/r', *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for rtype, body in sorted(classes.items()):
            f.write('    public static final class %s {\n        %s\n    }\n' % (rtype, '\n        '.join(body)))
        f.write('}\n')


def main():
    ensure_tools()
    shutil.rmtree(os.path.join(T, 'aar-unpacked'), ignore_errors=True)
    shutil.rmtree(os.path.join(T, 'generated-sources/r'), ignore_errors=True)
    libs = unpack_aars()
    res_dirs = [APP_RES] + [res for _, res, _ in libs if res]

    given = {}
    for path in CHECKED_IN_R:
        given.update(read_checked_in(path))

    first = aapt(res_dirs, os.path.join(T, 'first.ap_'), os.path.join(T, 'aapt-first'))
    public_xml(given, first, os.path.join(T, 'first.ap_'))
    table = aapt([os.path.join(T, 'generated-res')] + res_dirs, os.path.join(T, 'app.ap_'), os.path.join(T, 'aapt'))

    drift = ['%s.%s: R.java has %s, the table %s' % (t, n, v, table.get((t, n)))
             for (t, n), v in sorted(given.items()) if table.get((t, n)) != v]
    if drift:
        sys.exit('resources.py: the compiled ids disagree with the checked-in R.java:\n  ' + '\n  '.join(drift))

    for package, res, r_txt in libs:
        if package not in OWN_PACKAGES and os.path.exists(r_txt):
            library_r(package, r_txt, table)

    config = os.path.join(T, 'test-classes/com/android/tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\n' % (MANIFEST, os.path.join(T, 'app.ap_')))


if __name__ == '__main__':
    main()
