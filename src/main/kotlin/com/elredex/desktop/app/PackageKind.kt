/*
 * Lists the install types, each paired with a release asset file name, or null for portable and
 * unknown installs.
 */
package com.elredex.desktop.app

enum class PackageKind(val assetName: String?) {
    WINDOWS_MSI(assetName = "ElreDex-windows-x64.msi"),
    WINDOWS_PORTABLE(assetName = null),
    LINUX_DEB(assetName = "ElreDex-linux-amd64.deb"),
    LINUX_ARCH(assetName = "ElreDex-linux-x86_64.pkg.tar.zst"),
    UNKNOWN(assetName = null);
}
