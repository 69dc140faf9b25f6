package net.mivorio.dev540217.app656642;

final class Audio185587$18 implements Runnable
{
    final Audio185587 this$0;
    final AudioItem val$item;
    
    Audio185587$18(final Audio185587 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Fills the same fields as the metadata callback, but with every tag blank. Dialog 2 then
     * shows only the item's title and path.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio185587.access$5400(this.this$0);
        Audio185587.access$5600(this.this$0);
        this.this$0.itemName = this.val$item.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.genre = "";
        this.this$0.comment = "";
        this.this$0.itemPath = this.val$item.path;
        Audio185587.access$5100(this.this$0);
        this.this$0.infoLoaded = true;
        this.this$0.showDialog(2);
    }
}
