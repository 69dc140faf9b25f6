package net.mivorio.dev540217.app656642;

final class Audio192111$16 implements FolderSelector.FolderSelectListener
{
    final Audio192111 this$0;
    final AudioItem val$item;
    
    Audio192111$16(final Audio192111 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final PickResult pickResult) {
        this$0.showTrackInfo(val$item, pickResult);
    }
    
    @Override
    public final void onSelected(final String lastBadHtml, final int n) {
        // Only result codes -3 and -1 store the string. Any other code leaves lastBadHtml
        // unchanged.
        if (n != -3 && n != -1) {
            return;
        }
        this$0.lastBadHtml = lastBadHtml;
    }
}
