/*
 * Wraps a File and derives name parts by splitting its absolute path at the last "/" and the last
 * "." character. addFileNamePrefix and changeFileExtension replace the held File, so later getters
 * see the new name. getAbsolutePathWithPrefix and getUniqueFileName only return new paths. No
 * method renames anything on disk.
 */
package org.solmemex.removewatermark.model;

import java.io.File;

public class ExtendedFile {
    /**
     * The prefix itself contains dots, and every replace(filePrefix, "") call removes all
     * occurrences of it, not only a leading one.
     */
    private String filePrefix = "com.solmemex.removewatermark_";
    private File extended_file;

    public ExtendedFile(String contentPath) {
        extended_file = new File(contentPath);
    }

    /**
     * Splits on "/" only, so "/sd/a/clip.mp4" gives "clip.mp4".
     */
    public String getFileName() {
        return extended_file.getAbsolutePath().substring(extended_file.getAbsolutePath().lastIndexOf("/") + 1);
    }

    /**
     * "/sd/a/clip.mp4" gives "a", the last segment of the parent path.
     */
    public String getParentDirectory() {
        return getParentDirectoryAbsolutePath().substring(getParentDirectoryAbsolutePath().lastIndexOf("/") + 1);
    }

    /**
     * Everything before the last slash, with no trailing slash; a file directly under "/" yields
     * an empty string.
     */
    public String getParentDirectoryAbsolutePath() {
        return extended_file.getAbsolutePath().substring(0, extended_file.getAbsolutePath().lastIndexOf("/"));
    }

    /**
     * Cuts at the last dot: "a.tar.gz" gives "a.tar" and ".nomedia" gives an empty string. A name
     * with no dot is returned whole.
     */
    public String getFilenameWithoutExtension() {
        String _filename = getFileName();
        int loc = _filename.lastIndexOf(".");
        if (loc == -1)
            return _filename;

        return _filename.substring(0, loc);
    }

    public String getFilenameWithoutExtensionAndSuffix() {
        String _filename = getFileName();
        int loc = _filename.lastIndexOf(".");
        if (loc == -1)
            return _filename.replace(filePrefix, "");

        return _filename.substring(0, loc).replace(filePrefix, "");
    }


    /**
     * Reads File.getName after the last dot, so "a.tar.gz" gives "gz" and a name with no dot gives
     * an empty string.
     */
    public String getFileExtension() {
        int loc = extended_file.getName().lastIndexOf(".");
        if (loc == -1)
            return "";

        return extended_file.getName().substring(loc + 1);
    }

    /**
     * The check covers the whole absolute path, so a parent folder containing the prefix also
     * skips the rename.
     */
    public void addFileNamePrefix() {
        if (!extended_file.getAbsolutePath().contains(filePrefix)) {
            extended_file = new File(getParentDirectoryAbsolutePath(), String.format("%s%s.%s", filePrefix, getFilenameWithoutExtension(), getFileExtension()));
        }
    }


    public File getFile() {
        return extended_file;
    }

    /**
     * Unlike addFileNamePrefix, this checks only the file name and leaves the held File unchanged.
     */
    public File getAbsolutePathWithPrefix() {
        if (getFileName().contains(filePrefix)) {
            return new File(getParentDirectoryAbsolutePath(), getFileName());
        }

        return new File(getParentDirectoryAbsolutePath(), filePrefix + getFileName());
    }

    /**
     * Every candidate carries the prefix. A trailing number is bumped until no file of that name
     * exists in destinationDirectory. For example, "clip9.mp4" tries "…clip10.mp4", then
     * "…clip11.mp4", and "clip.mp4" tries "…clip1.mp4".
     */
    public String getUniqueFileName(String destinationDirectory) {
        // The prefix is stripped first because its own dots would otherwise make a prefixed name
        // with no extension report a bogus extension.
        String fileExtension = getFileExtension(getFileName().replace(filePrefix, ""));
        String fileNameWithoutExtension = "";

        if (fileExtension.length() > 0) {
            fileNameWithoutExtension = getFilenameWithoutExtension().replace(filePrefix, "");
        } else {
            fileNameWithoutExtension = getFileName().replace(filePrefix, "");
        }

        // Integer.MIN_VALUE marks a base name with no trailing digits.
        Integer index = lastBigInteger(fileNameWithoutExtension);

        String newFilePath = null;
        String newFilename = null;

        do {
            // Replaces as many trailing characters as index has digits, so "clip007" becomes
            // "clip008".
            if (index != Integer.MIN_VALUE) {
                int length = String.valueOf(index).length();
                fileNameWithoutExtension = fileNameWithoutExtension.substring(0, fileNameWithoutExtension.length() - length) + String.valueOf(index + 1);
            } else {
                // For a name with no digits, the first pass appends "1". The increment below makes
                // index 1, so the next pass writes "2".
                fileNameWithoutExtension = fileNameWithoutExtension + "1";
                index = 0;
            }
            index++;

            if (fileExtension.length() > 0) {
                newFilename = String.format("%s%s.%s", filePrefix, fileNameWithoutExtension, fileExtension);
            } else {
                newFilename = String.format("%s%s", filePrefix, fileNameWithoutExtension);
            }

            // Candidates are resolved in destinationDirectory, not in the held file's folder. The
            // loop repeats while a file of that path exists.
            newFilePath = new File(destinationDirectory, newFilename).getAbsolutePath();

        } while (new File(newFilePath).exists());

        return newFilePath;
    }

    /**
     * Reads at most nine trailing digits so Integer.valueOf stays within int range; "v12345678901"
     * yields 345678901.
     */
    private Integer lastBigInteger(String input) {
        int length = input.length();

        if (length > 0) {
            if (!Character.isDigit(input.charAt(length - 1))) {
                return Integer.MIN_VALUE;
            }

            while ((length > 0) && Character.isDigit(input.charAt(length - 1))) {
                if (input.substring(length).length() >= 9) {
                    break;
                }
                length--;
            }
        } else {
            return 0;
        }

        return Integer.valueOf(input.substring(length));
    }

    /**
     * Replaces the text after the last dot, or appends an extension when there is no dot;
     * "clip.mov" with "mp4" becomes "clip.mp4".
     */
    public void changeFileExtension(String ext) {
        extended_file = new File(getParentDirectoryAbsolutePath(), getFilenameWithoutExtension() + "." + ext);
    }

    /**
     * Applies the same last-dot rule to any string. getUniqueFileName passes it a bare file name.
     */
    private String getFileExtension(String contentPath) {
        int loc = contentPath.lastIndexOf(".");
        if (loc == -1)
            return "";

        return contentPath.substring(loc + 1);
    }

    public boolean exists() {
        return extended_file.exists();
    }
}
