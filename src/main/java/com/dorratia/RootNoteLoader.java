/*
 * Loads pronunciation root notes from a gzip-compressed asset into caller-supplied word maps, and
 * later looks up the note that goes with a given root. load builds a loader and calls readEntries,
 * which fills the "N" and "R" keys of entries already present in the result map. findNote reads
 * those same two keys back, treating each as a list of parallel segments separated by "</f>".
 */
package com.dorratia;

import android.content.Context;
import android.content.res.AssetManager;

import com.valrivel.AppUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.zip.GZIPInputStream;

class RootNoteLoader {

	/**
	 * Finds the first "R" segment that contains root and returns the "N" segment at the same index
	 * with HTML tags stripped. For example, with R "ab</f>cd" and root "cd", nPos becomes 1 and
	 * notes[1] is returned. It returns null when the map is null, either key is absent, R lacks
	 * root, or N has too few segments.
	 */
	static String findNote( String root, Map<String, String> map ) {
		if( map!=null && map.containsKey( "N" ) && map.containsKey( "R" ) && map.get( "R" ).contains( root ) ) {
			int nPos=0;
			String[] roots=map.get( "R" ).split( "</f>" );
			while( nPos<roots.length ) {
				if( roots[nPos].contains( root ) )
					break;
				nPos++;
			}

			String[] notes=map.get( "N" ).split( "</f>" );
			if( nPos<notes.length )
				return AppUtils.stripHtmlTags( notes[nPos] );
		}

		return null;
	}

	static void load( Context context, boolean check, Map<String, Map<String, String>> result ) {
		RootNoteLoader loader=new RootNoteLoader();
		loader.readEntries( context, check, result );
	}

	private void readEntries( Context context, boolean check, Map<String, Map<String, String>> result ) {
		BufferedReader reader=null;
		try {
			// Read the gzip-compressed root note asset line by line ("key=roots").
			AssetManager am=context.getAssets();
			InputStream is=am.open( (check)?"phonetic/rootnote_cn.dz":"phonetic/rootnote.dz" );

			reader=new BufferedReader( new InputStreamReader( new GZIPInputStream( is ) ) );
			String line;
			while( (line=reader.readLine())!=null ) {
				int n=line.indexOf( '=' );
				if( n!=-1 ) {
					// The raw key is kept as parsuf, and the tag-stripped form is the lookup key.
					// Only roots that the caller already put in result are updated; other lines
					// are ignored.
					String parsuf=line.substring( 0, n ), root=AppUtils.stripHtmlTags( parsuf );
					if( result.containsKey( root ) ) {
						Map<String, String> deWord=result.get( root );

						// A length change means the key held markup, so the marked-up key is
						// stored as the note.
						if( root.length()!=parsuf.length() )
							deWord.put( "N", parsuf );

						deWord.put( "R", line.substring( n + 1 ) );
					}
				}
			}
		} catch( Exception ex ) {
		} finally {
			// Close the reader.
			try {
				if( reader!=null )
					reader.close();
			} catch( Exception ex ) {
			}
		}
	}
}
