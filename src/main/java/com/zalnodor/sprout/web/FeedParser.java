/*
 * Turns the two XML feeds into data objects with a pull parser, in one pass each. Both parsers
 * track the name of the last opened tag and, while inside an item element, read text or attributes
 * by that name. Each item's object is created at its start tag and stored at its end tag.
 * Categories come back as a map keyed by id, seeded with a synthetic root so items can attach to
 * it by parentId. Episodes come back as a list in document order, with their category ids not yet
 * resolved. Any parser or number error surfaces as a RuntimeException.
 */
package com.zalnodor.sprout.web;

import android.util.Xml;

import com.zalnodor.sprout.data.Category;
import com.zalnodor.sprout.data.Episode;
import com.zalnodor.sprout.helpers.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class FeedParser {
	
	private static final String ITEM = "item";
	private static final String ID = "id";
	private static final String TITLE = "title";
	private static final String PARENT_ID = "parentId";
	private static final String CATEGORY_ID = "categoryId";
	private static final String THUMBNAIL = "thumbnail";
	private static final String URL = "url";
	private static final String THUMBNAIL_URL = "thumbnailURL";
	private static final String CONTENT = "content";	
	private static final String FILE_SIZE = "fileSize";
	
	/**
	 * Called to parse categories channel
	 * @param inputStream xml stream to be parsed
	 */
	public static Map<String, Category> parseCategoriesChannel(InputStream inputStream) {
		// Keyed by category id; a later item with the same id replaces the earlier map entry.
		Map<String, Category> items = new HashMap<String, Category>();
		
		// Add synthetic root node
		Category fakeRoot = new Category(); fakeRoot.setId(Category.ROOT_ID);
		items.put(fakeRoot.getId(), fakeRoot);
		
		Category currentItem = null;
		// True only between an item's start and end tags, so text in the channel header is
		// ignored.
		Boolean saveItem = false; 
		
		XmlPullParser parser = Xml.newPullParser();
		
		try {
			parser.setInput(inputStream, null);
			
			int eventType = parser.getEventType();
			Boolean done = false;
			String tagValue = null;
			while ((eventType != XmlPullParser.END_DOCUMENT) && !done) {
				
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tagValue = parser.getName();
					// Tag names are compared without regard to case, so ITEM and item both start a
					// category.
					if (tagValue.equalsIgnoreCase(ITEM)) {
						saveItem = true;
						currentItem = new Category();
					}
					break;
				case XmlPullParser.END_TAG:
					tagValue = parser.getName();
					// Because a category is stored only at its end tag, parentId lookups can find
					// it only after it is complete, so a child listed before its parent cannot
					// find that parent.
					if (tagValue.equalsIgnoreCase(ITEM) && currentItem != null) {
						items.put(currentItem.getId(), currentItem);
						saveItem = false;
					}
					// Text after a closing tag, such as indentation, belongs to no field
					tagValue = "";
					break;
				case XmlPullParser.TEXT:
					if (saveItem) {
						// tagValue holds the last opened tag's name, which tells which field this
						// text belongs to.
						if (tagValue.equalsIgnoreCase(ID)) {
							String id = parser.getText();
							currentItem.setId(id);
						} else if (tagValue.equalsIgnoreCase(TITLE)) {
							String name = parser.getText();
							currentItem.setTitle(name);
						} else if (tagValue.equalsIgnoreCase(PARENT_ID)) {
							String parentId = parser.getText();
							// The root entry is in the map from the start, so a parentId equal to
							// Category.ROOT_ID attaches to the synthetic root. A parentId naming a
							// category that has not yet closed is only logged, and the child stays
							// unattached. The object is linked now, so fields set later still show
							// on it.
							if (items.containsKey(parentId)) {
								Category parent = items.get(parentId);
								parent.addChild(currentItem);
							} else {
								Log.w("Parent %s is not found in dictionary", parentId);
							}
						} else if (tagValue.equalsIgnoreCase(THUMBNAIL_URL)) {
							String thumbUrl = parser.getText();
							currentItem.setThumbUrl(thumbUrl);
						}
					}
					break;
				}
				
				
				eventType = parser.next();
			}
			
		} catch (Exception e) {
			Log.e(e);
			throw new RuntimeException(e);
		}
		
		return items;
	}
	
	/**
	 * Called to parse episodes channel
	 * @param inputStream xml stream to parse
	 */
	public static List<Episode> parseEpisodesChannel(InputStream inputStream) {
		// Episodes stay in feed order; duplicates are kept as separate entries.
		List<Episode> items = new ArrayList<Episode>();
		
		Episode currentItem = null;
		Boolean saveItem = false;
		
		XmlPullParser parser = Xml.newPullParser();
		
		try {
			parser.setInput(inputStream, null);
			
			int eventType = parser.getEventType();
			String tagValue = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagValue = parser.getName();
					if (tagValue.equalsIgnoreCase(ITEM)) {
						saveItem = true;
						currentItem = new Episode();
					} else if(tagValue.equalsIgnoreCase(CONTENT)) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String attributeName = parser.getAttributeName(i);
							// Attribute names match case-sensitively here, unlike the thumbnail
							// branch below, which ignores case.
							if (attributeName.equals(URL)) {
								String contentUrl = parser.getAttributeValue(i);
								currentItem.setContentUrl(contentUrl);
							} else if (attributeName.equals(FILE_SIZE)) {
								String fileSizeStr = parser.getAttributeValue(i);
								// A fileSize that is not a decimal long makes parseLong throw
								// NumberFormatException, which the outer catch wraps, ending the
								// whole parse.
								Long fileSize = Long.parseLong(fileSizeStr);
								currentItem.setVideoFileSize(fileSize);
							}
						}
					} else if (tagValue.equalsIgnoreCase(THUMBNAIL)) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String attrName = parser.getAttributeName(i);
							if (attrName.equalsIgnoreCase(URL)) {
								currentItem.setThumbUrl(parser.getAttributeValue(i));
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tagValue = parser.getName();
					if (tagValue.equalsIgnoreCase(ITEM) && currentItem != null) {
						items.add(currentItem);
						saveItem = false;
					}
					// Text after a closing tag, such as indentation, belongs to no field
					tagValue = "";
					break;
				case XmlPullParser.TEXT:
					// Read before the saveItem check but used only inside an item; title and
					// categoryId text is taken exactly as the parser reports it.
					String value = parser.getText();
					if (saveItem) {
						if (tagValue.equalsIgnoreCase(TITLE)) {
							currentItem.setTitle(value);
						} else if (tagValue.equalsIgnoreCase(CATEGORY_ID)) {
							// An episode can collect several category ids, one per categoryId
							// element.
							currentItem.addCategoryId(value);
						}
					}
					break;
				}
				eventType = parser.next();
			}
			
		} catch (Exception e) {
			// Unlike the categories parser, this one does not log the cause before rethrowing it.
			throw new RuntimeException(e);
		}
		
		return items;
	}
}
