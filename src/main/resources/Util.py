# Helpers for the program, used from Java through com.selsavio.jyinterface.PyUtil.
import os
import re
import shutil

from java.io import File
from com.selsavio.jyinterface import PyUtil


class Util(PyUtil):

    def isJavaVersion(self, version, major, minor, revision, bugfix):
        """True if the Java version string (such as "1.8.0_292" or "17.0.2") is at least
        major.minor.revision_bugfix."""
        parts = [int(p) for p in re.findall(r'\d+', version or '')][:4]
        while len(parts) < 4:
            parts.append(0)
        return parts >= [major, minor, revision, bugfix]

    def copyTree(self, srcFolder, dstFolder):
        """Copies the folder srcFolder with everything in it to dstFolder, which must not exist."""
        shutil.copytree(srcFolder, dstFolder)

    def getFolderSize(self, dstFolder):
        """The size in bytes of all the files in the folder and its sub-folders."""
        total = 0
        for root, dirs, files in os.walk(dstFolder):
            for name in files:
                path = os.path.join(root, name)
                if not os.path.islink(path):
                    total += os.path.getsize(path)
        return total

    def getFreeSize(self, dstFolder):
        """The bytes free for this program on the disk that holds the folder."""
        return File(dstFolder).getUsableSpace()
