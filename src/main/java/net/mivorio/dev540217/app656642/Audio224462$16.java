package net.mivorio.dev540217.app656642;

/**
 * Stores the chosen folder path on the activity and passes pick results on for the item.
 */
final class Audio224462$16
implements FileDialogs.FolderSelectListener {
    final Audio224462 activity;
    final AudioItem item;

    Audio224462$16(Audio224462 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Only button codes -3 and -1 store the path; any other code leaves selectedFolder unchanged.
     */
    @Override
    public final void onButtonClick(String path, int which) {
        if (which != -3) {
            if (which != -1) {
                return;
            }
        }
        this.activity.selectedFolder = path;
    }

    @Override
    public final void onPicked(PickResult pickResult) {
        Audio224462.access$3300(this.activity, this.item, pickResult);
    }
}
