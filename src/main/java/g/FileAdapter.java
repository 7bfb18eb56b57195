/*
 * Backs the file list: setDirectory rebuilds items from one folder, and getView shows each item as
 * a single TextView row, adding "/" to folders. inflater must be set before getView has to inflate
 * a new row.
 */
package g;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valvario.termuc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists a folder: ".." first where it has a parent, then its entries by name, folders ending in
 * "/".
 */
public final class FileAdapter extends BaseAdapter {

  public static final class Item {
    public String name;
    public boolean directory;

    public Item(String name, boolean directory) {
      this.name = name;
      this.directory = directory;
    }
  }

  public LayoutInflater inflater;
  public final ArrayList<Item> items = new ArrayList<Item>();

  public void setDirectory(File directory) {
    items.clear();
    // A root folder has no parent, so it gets no ".." entry.
    if (directory.getParentFile() != null) {
      items.add(new Item("..", true));
    }
    File[] files = directory.listFiles();
    // listFiles gives null for an unreadable or non-folder path; the list then holds at most "..".
    if (files == null) {
      return;
    }
    // File sorts by path, which for one folder's entries orders them by name, case included.
    Arrays.sort(files);
    for (File f : files) {
      items.add(new Item(f.getName(), f.isDirectory()));
    }
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Item getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TextView row = (TextView) (convertView != null ? convertView : inflater.inflate(R.layout.file_item, parent, false));
    Item item = items.get(position);
    // ".." is a directory too but keeps its plain name.
    row.setText(item.directory && !"..".equals(item.name) ? item.name + "/" : item.name);
    return row;
  }
}
