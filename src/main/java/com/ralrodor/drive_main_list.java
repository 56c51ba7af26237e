/*
 * Shows a group tree downloaded from a locale-dependent map table and lets the user descend into
 * groups until one with items is chosen. MapTableLoader parses the table once into the static
 * ClassifyManager.records, and later instances reuse it. Clicking a name either pushes its key on
 * pathStack and refreshes the list, or, when that group holds items, opens drive_storage_activity.
 * An OK result from that screen is passed back and this activity finishes. Back and the home
 * button pop one level, and at the root they cancel.
 */
package com.ralrodor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivel.AppUtils;
import com.dorratia.DictionaryManager;
import com.dorratia.R;
import com.dorratia.drive_storage_activity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Lets the user browse the group tree held in ClassifyManager.records and pick a group. pathStack
 * holds the keys of the opened groups, root first.
 */
public class drive_main_list extends Activity {
	DriveListAdapter listAdapter;
	/**
	 * Empty means the root, which currentGroupKey reports as key 0.
	 */
	Stack<Integer> pathStack = new Stack<Integer>();
	
 	private class DriveListAdapter extends ArrayAdapter<String> {
 		 
	   DriveListAdapter(Context context, ArrayList<String> myMapKeyList) {
		   super(context, 0, myMapKeyList);
	   }

	   /**
	    * Replaces the whole list content with the names of the newly opened group.
	    */
	   void replaceItems(ArrayList<String> keyStrings) {
		   clear();
		   addAll(keyStrings);
		   notifyDataSetChanged();
	   }
	   
	   public long getItemId(int position) {
	        return position;
	   }
	   
	   /**
	    * Rows are styled as a panel: the first row gets the top background, the last row the
	    * bottom one and the rest the middle one. A one-row list counts as first, so it gets the
	    * top background.
	    */
	   public View getView(int position, View convertView, ViewGroup parent) {
	      if (convertView == null) {
	    	  convertView = getLayoutInflater().inflate(R.layout.drive_main_list_row, parent, false);
	      }
	      TextView tv = convertView.findViewById(R.id.row1_text_view);
          tv.setText(this.getItem(position));
          tv.setTextSize(AppUtils.fontSize);
                
          LinearLayout ll = convertView.findViewById(R.id.row_linear_layout);
          int count = getCount();
          if(position == 0) 
        	  ll.setBackgroundResource(R.drawable.panel_top_selector);
          else if(position == (count -1))
        	  ll.setBackgroundResource(R.drawable.panel_bottom_selector);
          else
        	 ll.setBackgroundResource(R.drawable.panel_mid_selector);
          return convertView;
	   }
	}
	/**
	 * Does nothing until setupList has created the adapter. The title joins the names of all
	 * opened groups with "/"; for example, keys [3, 12] give "name of 3/name of 12". At the root
	 * it shows the import title instead.
	 */
	private void refreshView()
	{
		 if(listAdapter != null)
		 {
			 listAdapter.replaceItems(ClassifyManager.getNamesInGroup(drive_main_list.this,
                     currentGroupKey()));
			
			 TextView nameView = findViewById(R.id.ItemTitle);
			 if(pathStack.size() > 0)
			 {
				 String path = ""; 
			 	 for( int key : pathStack)
			 	 {
			 		 if(path.length() > 0) path += "/";
			 		 path += ClassifyManager.getNameByKey(key);
			 	 }
			 	 nameView.setText(path); 
			 }
			 else
			 {
				 nameView.setText(R.string.ugp_import_drive);
			 }
		 }
	}
	private int currentGroupKey() {
		if (pathStack.size() == 0) {
			return 0;
		} else {
			return pathStack.lastElement();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drive_main_list);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		DictionaryManager.getInstance().initialize(this);
		
		// Records stay in a static field, so a later opening reuses them. Only when they are null
		// is the table downloaded, with the file chosen by the locale country: CN, HK, or a
		// default for any other country.
		if (ClassifyManager.records != null) {
			setupList();
		}
		else {
			String mapUrl = null; 
			if(getResources().getConfiguration().locale.getCountry().equals("CN"))
			  mapUrl = "https://maptable.example/files/" +
								        "filecnmaptable"; 
			else if(getResources().getConfiguration().locale.getCountry().equals("HK"))
				  mapUrl = "https://maptable.example/files/" +
								        "filehkmaptable"; 
			else
	      		  mapUrl = "https://maptable.example/files/" +
	     		                        "filemaptable"; 

			new MapTableLoader().execute(mapUrl);
		}
		
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setTitle(R.string.ugp_import_drive);
			ab.setSubtitle(R.string.myclassify);
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	/**
	 * Downloads the map table and parses it into ClassifyManager.records, one map per group or
	 * item. Group keys are line numbers, so they are unique within one table. Only lines longer
	 * than 6 characters after trimming are parsed.
	 */
	class MapTableLoader extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(String... params) {
			InputStream fis = null;
			try {
				String mapUrl=params[0]; 
				
				// The list is filled locally and published only after the whole table has been
				// read, so a failed read leaves no partial table behind.
				ArrayList<Map<String, String>> records = new ArrayList<Map<String, String>>();
			    
				URL url = new URL(mapUrl);						
				fis = url.openConnection()
				            .getInputStream();
				BufferedReader inf = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
				String line;
				
				Stack<Integer> s = new Stack<Integer>();
				int lineNo = 0;
				
				// Book names already known to ClassifyManager, used below to flag items whose name
				// matches exactly.
				List<String> bookNames = new ClassifyManager().getBookNames();
		          
				// Group lines: "%G" + level digit at index 2, name from index 5.
				// Item lines: "%%%" or "%%$", then "file=name[=info]" from index 5.
				while( (line = inf.readLine()) != null)
				{
				   line = line.trim(); 
				   lineNo ++;
				   
				   // Shorter lines, such as blank ones, are skipped but still counted, so keys
				   // stay equal to line numbers.
				   if(line.length() > 6)
				   {	       
					 if(line.startsWith("%G"))
					 {
						String entryName = line.substring(5);
					    char level = line.charAt(2);
					 	 
						while(s.size() >= (level - '0')) s.pop();
						Map<String, String> entry = new HashMap<String, String>();
						entry.put("MyName", entryName);
						entry.put("MyKey", String.valueOf(lineNo));
						if(level > '1')
							entry.put("GrpKey", String.valueOf(s.lastElement()));
						records.add(entry);
						s.push(lineNo);
					 }
					 else if(line.startsWith("%%%") || line.startsWith("%%$"))
					 {
						 // Items that come before any group line get a synthetic group with key 0,
						 // labelled with the allItem string and MyVal "A", which stays open as
						 // their parent.
						 if((s.size() == 0) && (records.size() == 0))
						 {
							 Map<String, String> entry1 = new HashMap<String, String>();
							 entry1.put("MyName", getString(R.string.allItem));
							 entry1.put("MyKey", "0");
							 entry1.put("MyVal", "A");
							 records.add(entry1);
							s.push(0);
						 } 
					     
						 String itemInfo = line.substring(5);
						 // Item text without '=' is dropped. With two '=' the middle part is the
						 // name and the rest the info: "f12=Atlas=2nd ed" gives ItemFile "f12",
						 // ItemName "Atlas" and ItemInfo "2nd ed".
						 int separatorIndex = itemInfo.indexOf('=');
						 if (separatorIndex != -1) {
					    	String fileID = itemInfo.substring(0, separatorIndex);
					    	String bookItemName = itemInfo.substring(separatorIndex + 1);
					    	
					    	Map<String, String> dictEntry = new HashMap<String, String>();
						    dictEntry.put("ItemFile", fileID);
						    int separatorIndex2 = bookItemName.indexOf('=');
							if (separatorIndex2 != -1) {
							    	String nameStr = bookItemName.substring(0, separatorIndex2);
							    	String infoStr = bookItemName.substring(separatorIndex2 + 1);
									dictEntry.put("ItemName", nameStr);
									dictEntry.put("ItemInfo", infoStr);
									bookItemName = nameStr;
							}
							else {
								dictEntry.put("ItemName", bookItemName);
							}
						    // The item belongs to the innermost open group, or to key 0 when none
						    // is open.
						    dictEntry.put("GrpKey", s.size() > 0 ? String.valueOf(s.lastElement()) : "0");
						    
						    for(String bookName : bookNames)
						    {
						    	if(bookItemName.equals(bookName))
						    	{
						    		// Pk is set to "2" only for names equal to one of bookNames;
						    		// other items have no Pk.
						    		dictEntry.put("Pk", "2");
						    		break;
						    	}
						    }
						    records.add(dictEntry);
						    
						 }
					 }
				   }
				}
				inf.close();
				ClassifyManager.records = records;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception ignored) {
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
			// Null here means the download or parse failed before records was published, so the
			// network message is shown and no list is built.
			if (ClassifyManager.records == null) {
				Toast.makeText(drive_main_list.this, R.string.NetUnconnect, Toast.LENGTH_SHORT).show();
				return;
			}
			// An empty table is reset to null so the next onCreate downloads it again instead of
			// reusing it.
			if (ClassifyManager.records.size() == 0) {
				ClassifyManager.records = null;
			}
			else {
				setupList();
			}
		}
	}

	private void setupList() {
		listAdapter = new DriveListAdapter(this, ClassifyManager.getNamesInGroup(drive_main_list.this, currentGroupKey()));
		ListView lst = findViewById(R.id.tools_list);
		lst.setBackgroundResource(R.drawable.imagesaf);
		lst.setAdapter(listAdapter);
		lst.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// Needs a network connection at click time. The key is looked up by name within the
		// current group: a group with items opens the storage screen with that key, and any other
		// group is entered by pushing its key. Exceptions from the lookup are swallowed, and the
		// click then does nothing.
		lst.setOnItemClickListener((parent, v, position, id) -> {
			if (AppUtils.isNetworkAvailable(drive_main_list.this)) {
				try {
					String itemName = (String) parent.getItemAtPosition(position);
					int selectedKey = ClassifyManager.findKey(currentGroupKey(), itemName);
					if (ClassifyManager.hasItemsInGroup(selectedKey)) {
						Intent intent = new Intent(drive_main_list.this, drive_storage_activity.class);
						intent.putExtra("GroupKey", selectedKey);
						startActivityForResult(intent, 4334);
					} else {
						pathStack.push(selectedKey);
						refreshView();
					}
				} catch (Exception ignored) {
				}
			} else {
				Toast toast = Toast.makeText(drive_main_list.this.getApplicationContext(), 
						                         getString(R.string.NetUnconnect), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the storage screen is passed on and closes this screen; any other
		// result leaves the user at the same level.
		if (requestCode == 4334) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, null);
				finish();
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes up one level, and at the root it finishes with RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {			
			if (pathStack.size() == 0) {
			    setResult(RESULT_CANCELED, null);
				finish();
			} 
			else {
				pathStack.pop();
				refreshView();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home button behaves like Back.
		case android.R.id.home:
			if (pathStack.size() == 0) {
				setResult(RESULT_CANCELED, null);
				finish();
			} 
			else {
				pathStack.pop();
				refreshView();
			}
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void openOptionsMenu() {
		// On screens whose size class is above large, screenLayout is set to the plain large size
		// only for the duration of super.openOptionsMenu. It is then restored to the saved value,
		// including its non-size bits.
		Configuration config = getResources().getConfiguration();
		int savedSize = config.screenLayout;
		int size = (savedSize & Configuration.SCREENLAYOUT_SIZE_MASK);
		if (size > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = savedSize;
		} else {
			super.openOptionsMenu();
		}
	}
}
