package net.mivorio.dev540217.app656642;

final class Audio224558$16
implements FolderSelectDialog.FolderSelectListener
{
    final Audio224558 audio;
    final AudioItem item;

    Audio224558$16(Audio224558 audioefilemanager, AudioItem audioitem)
    {
        audio = audioefilemanager;
        item = audioitem;
    }

    @Override
    public final void onDialogResult(String result, int i)
    {
        // Only results -3 and -1 store the string. Any other result leaves lastBadHtml unchanged.
        if (i != -3)
        {
            if (i != -1)
                return;
        }
        audio.lastBadHtml = result;
    }

    @Override
    public final void onPicked(PickResult pickresult)
    {
        Audio224558.showTrackInfo(audio, item, pickresult);
    }
}
