package net.mivorio.dev540217.app656642;

/**
 * Passes the chosen folder and pick result for one track on to its outer activity.
 */
final class Audio223820$16 implements FileDialogs.FolderSelectListener {
    final /* synthetic */ Audio223820 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio223820$16(final Audio223820 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onFolderSelected(final String folder, final int which) {
        // Only the which values -3 and -1 store the folder. Any other value leaves exportFolder
        // unchanged.
        if (which == -3 || which == -1) {
            this.this$0.exportFolder = folder;
        }
    }
    
    @Override
    public final void onPickResult(final PickResult pickResult) {
        this.this$0.ExportTrack(this.val$item, pickResult);
    }
}
