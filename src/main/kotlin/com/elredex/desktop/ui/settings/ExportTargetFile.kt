package com.elredex.desktop.ui.settings

import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.diagExportDialog
import java.io.File

/** Ask the user where to save the bundle, seeded with a default filename for JSON or text output. */
internal fun exportTargetFile(t: Texts, json: Boolean): File? =
    chooseSaveFile(t.diagExportDialog, if (json) "elredex-diagnostics.json" else "elredex-diagnostics.txt")
