package net.mivorio.dev540217.app656642;

/**
 * Bound to a single item. Picks are forwarded to access$3300 together with that item.
 */
final class Audio185587$16 implements FolderPicker.FolderSelectListener
{
    final Audio185587 this$0;
    final AudioItem val$item;
    
    Audio185587$16(final Audio185587 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onFolderSelected(final String selectedFolder, final int n) {
        // only the neutral (-3) and positive (-1) dialog buttons accept the selection
        if (n == -3 || n == -1) {
            this.this$0.selectedFolder = selectedFolder;
        }
    }
    
    @Override
    public final void onPicked(final PickResult pickResult) {
        Audio185587.access$3300(this.this$0, this.val$item, pickResult);
    }
}
