/*
 * Fills recording rows from the recordings table with the author, start time and description. The
 * author and time of unseen recordings are shown in bold.
 */
package com.drabezo.nicviewfamily;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

public class RecordingsAdapter extends NicViewAdapter {

    public RecordingsAdapter(Context ctx, NicViewDB db, RecordsListener listener) {
        super(ctx, db.getRecordings(), listener);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = super.getView(position,convertView,parent);

        Recording record = (Recording) getItem(position);

        // Seen recordings have author and date in the normal typeface, unseen ones in bold: a
        // recycled row may come from a seen recording.
        boolean seen = record.hasBeenSeen();

        //Author
        TextView recAuthor = (TextView)row.findViewById(R.id.recording_author);
        recAuthor.setText(record.getValue(Recording.AUTHOR).toString());
        recAuthor.setTypeface(null, seen ? Typeface.NORMAL : Typeface.BOLD);

        //Date
        TextView recDate = (TextView)row.findViewById(R.id.recording_formatted_start_time);
        Integer epoch = ((Integer)record.getValue(Recording.START_TIME));
        // StartTime is in seconds and is widened to long before multiplying by 1000. This keeps
        // values above about 2,147,483 seconds from overflowing int.
        recDate.setText(DATE_FORMAT.format(new Date(epoch.longValue()*1000)));
        recDate.setTypeface(null, seen ? Typeface.NORMAL : Typeface.BOLD);

        //Description
        TextView recDescription = (TextView)row.findViewById(R.id.recording_description);
        recDescription.setText(record.getValue(Recording.DESCRIPTION).toString());

        return row;
    }

    protected int getLayout() {
        return R.layout.recording;
    }

}
