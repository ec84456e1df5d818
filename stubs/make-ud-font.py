#!/usr/bin/python3
"""Stand-in for the Windows font UD Digi Kyokasho (UDDigiKyokashoN-R.ttc), which can't be had here.

PDFfontChanger (001) and ContentExtracter -m (006) open "C:/Windows/Fonts/UDDigiKyokashoN-R.ttc",
a path that on Linux is relative to the working directory. This builds that TrueType collection
under the folder given, from Debian's IPAex Gothic (fonts-ipaexfont-gothic) with Debian's
python3-fonttools, its font renamed UDDigiKyokashoNP-R. Run the programs from that folder.

    /usr/bin/python3 stubs/make-ud-font.py FOLDER
"""
import os
import sys

from fontTools.ttLib import TTCollection, TTFont

SOURCE = "/usr/share/fonts/opentype/ipaexfont-gothic/ipaexg.ttf"
NAME = "UDDigiKyokashoNP-R"

target = os.path.join(sys.argv[1], "C:", "Windows", "Fonts", "UDDigiKyokashoN-R.ttc")
font = TTFont(SOURCE)
for record in font["name"].names:
    if record.nameID in (1, 4, 6):  # family, full name, PostScript name
        record.string = NAME
collection = TTCollection()
collection.fonts = [font]
os.makedirs(os.path.dirname(target), exist_ok=True)
collection.save(target)
print(target)
