/*
 * Fills note rows from the notes table with the author, creation date and message, on top of the
 * base adapter's inflation and recycling.
 */
package com.drabezo.nicviewfamily;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

public class NotesAdapter extends NicViewAdapter {

    public NotesAdapter(Context ctx, NicViewDB db, RecordsListener listener) {
        super(ctx, db.getNotes(), listener);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = super.getView(position,convertView,parent);

        Note record = (Note) getItem(position);

        //Author
        TextView noteAuthor = (TextView)row.findViewById(R.id.note_author);
        noteAuthor.setText(record.getValue(Note.AUTHOR).toString());

        //Date
        TextView noteDate = (TextView)row.findViewById(R.id.note_date);
        Integer epoch = ((Integer)record.getValue(Note.CREATE_DATE));
        // CreateDate is in seconds and is widened to long before multiplying by 1000, so
        // 1,000,000,000 becomes 1,000,000,000,000 ms without overflowing int.
        noteDate.setText(DATE_FORMAT.format(new Date(epoch.longValue()*1000)));

        //Message
        TextView noteMessage = (TextView)row.findViewById(R.id.note_message);
        noteMessage.setText(record.getValue(Note.MESSAGE).toString());

        return row;
    }

    protected int getLayout() {
        return R.layout.note;
    }

}
