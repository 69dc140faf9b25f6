/*
 * Declares only the nested listener through which a dialog's chosen string or a track-info
 * lookup's result comes back.
 */
package net.mivorio.dev540217.app656642;

/** Holds the listener that a live stream's track-info lookup ends in. */
interface FolderPicker {
    interface FolderSelectListener {
        /** A dialog's button chose the string; BUTTON1 and BUTTON3 accept it. */
        void onFolderSelected(String selectedFolder, int whichButton);

        /** What the lookup found: null when it failed. */
        void onPickResult(PickResult result);
    }
}
