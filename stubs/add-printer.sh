#!/bin/sh
# Stand-in for a real printer with two paper trays (a device stand-in): adds the CUPS queue
# "PDF" on the cups-pdf backend, whose PPD is cups-pdf's own plus an InputSlot option with the
# trays "Upper Tray" and "Lower Tray". What is printed lands as a PDF in $HOME/PDF.
# Needs poppler-utils, a running cupsd (mkdir -p /run/cups && cupsd) and root.
set -e
ppd=$(mktemp --suffix=.ppd)
sed '/^\*CloseGroup: General/i\
*OpenUI *InputSlot/Media Source: PickOne\
*OrderDependency: 20 AnySetup *InputSlot\
*DefaultInputSlot: Upper\
*InputSlot Upper/Upper Tray: ""\
*InputSlot Lower/Lower Tray: ""\
*CloseUI: *InputSlot' /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd > "$ppd"
# pdftocairo (poppler-utils) keeps the text of a PDF job readable in what cups-pdf writes
lpadmin -p PDF -E -v cups-pdf:/ -P "$ppd" -o pdftops-renderer-default=pdftocairo
lpadmin -d PDF
rm -f "$ppd"
