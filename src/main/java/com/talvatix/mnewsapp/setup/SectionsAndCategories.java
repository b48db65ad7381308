/*
 * Keeps one shared, in-memory list of sections, each with its categories, parsed from a JSON file
 * in app-private storage. The constructor reads that file through getJsonString and
 * loadSectionsAndCategories. That load keeps only the circle whose index comes from
 * selectedNewsRegion, and it keeps the "Root" section but gives it no categories. Each load ends
 * by serializing a flat list of SecCatItem entries, one for each category name and each alias, all
 * lowercased, to a second private file that getSecCatItems reads back. Lookups resolve sections by
 * index or exact name and categories by case-insensitive name, and a shared-preferences flag
 * records whether a refresh is pending.
 */
package com.talvatix.mnewsapp.setup;

import android.content.Context;
import android.util.Log;

import com.fmt.app.pull.SecCatItem;
import com.talvatix.mnewsapp.utils.MNSettings;
import com.talvatix.mnewsapp.utils.MNTamilUtils;
import com.talvatix.mnewsapp.utils.MNUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionsAndCategories extends MNSettings{

    /**
     * The single instance: the first getInstance(Context) creates it and keeps that Context for
     * all file access, and later Context arguments are ignored.
     */
    private static SectionsAndCategories me = null;
    private ArrayList<Section> sections;
    /**
     * Set true after any load attempt that gets past the length check, including one that failed
     * on bad JSON.
     */
    private boolean seccatsLoaded;
    /**
     * Read once at construction, so it only affects category labels parsed by this instance.
     */
    private boolean useGlyphEncoding;
    Context mContext;

    public static final String CAT_ROOT = "Root";
    public static final String FEATURED_TAG = "Featured";
    public static final String PHOTONEWS_TAG = "Photo News";
    private static final String SECCATITEMSFILE = "SecCatItemsSerialized";

    private static final String KEY_MN_REFRESH = "com.talvatix.mnewsapp.seccats.needs.refresh";

    public static final String SECATS_FILE = "Seccats.File.json";

    private SectionsAndCategories(Context context){
        super(context);

        this.mContext = context;
        this.sections = new ArrayList<Section>();
        this.seccatsLoaded = false;

        this.useGlyphEncoding = MNUtils.useGlyphEncoding();

        // Loads from the stored file right away, so a freshly created instance already holds
        // whatever the last save left.
        reloadSectionsAndCategories(context);
    }

    public static SectionsAndCategories getInstance(Context context){
        if(me == null){
            me = new SectionsAndCategories(context);
        }
        return me;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static SectionsAndCategories getInstance(){
        return me;
    }

    public boolean isSeccatsLoaded() {
        return seccatsLoaded;
    }

    public Section getSection(int secId){
        // Only the upper bound is checked, so a negative secId reaches get and throws.
        if (secId >= this.sections.size()){
            return null;
        }
        return this.sections.get(secId);
    }

    public Section getSection(String secName){
        if(this.sections == null || this.sections.size()==0){
            return null;
        }
        // An unknown name falls back to index 0 through getSectionId, so this returns the first
        // section rather than null.
        return this.sections.get(getSectionId(secName));
    }

    /**
     * Returns 0 both for a match on the first section and for no match. The comparison is
     * case-sensitive, unlike the category lookup.
     */
    public int getSectionId(String secName){

        if(this.sections == null || this.sections.size()==0) return 0;

        for(int secPos=0;secPos<this.sections.size();secPos++){
            Section sec = this.sections.get(secPos);
            if(sec.secName.equals(secName)){
                return secPos;
            }
        }
        return 0;
    }

    public Category getCategoryInSection(String categoryName, String sectionName){
        return getCategoryInSection(categoryName, getSectionId(sectionName));
    }

    public Category getCategoryInSection(String categoryName, int sectionId){
        if(this.sections == null || sectionId >= this.sections.size())
            return null;

        Section sec = this.sections.get(sectionId);
        if(sec == null)
            return null;

        ArrayList<Category> categories = sec.categories;

        for(int catIndex = 0; catIndex < categories.size(); catIndex++) {
            Category cat = categories.get(catIndex);
            // Case-insensitive, first match wins, and aliases are not consulted. A null
            // categoryName throws here.
            if (cat.catName.toLowerCase().equals(categoryName.toLowerCase())) {
                return cat;
            }
        }
        return null;
    }

    public SectionCategoryID getSectionAndCategoryIdForCategory(String categoryName, boolean featured){
        String catName = categoryName;
        // Strips "Featured " only when featured is true. For example, "Featured Cinema" becomes
        // substring(8 + 1) = "Cinema".
        if(featured && categoryName.startsWith(FEATURED_TAG+" ")){
            catName = categoryName.substring(FEATURED_TAG.length()+1);
        }
        // Sections are scanned in order, so a category name present in several sections resolves
        // to the first one. The result carries catFlag, not the category's list position.
        for(int secId = 0; secId < this.sections.size(); secId++){
            Category cat = getCategoryInSection(catName, secId);
            if(cat != null){
                return new SectionCategoryID(secId, cat.catFlag);
            }
        }
        return null;
    }

    public int getCatFlagForCategoryInSection(String categoryName, int sectionId, boolean featured){

        String catName = categoryName;
        if(featured && categoryName.startsWith(FEATURED_TAG+" ")){
            catName = categoryName.substring(FEATURED_TAG.length()+1);
        }

        Category aCat = getCategoryInSection(catName, sectionId);
        // 0 means not found, so it cannot be told apart from a category whose flag is 0.
        return ( aCat != null ? aCat.catFlag : 0);
    }

    public ArrayList<Category> getCategoriesInSection(int secId){
        // Returns the stored list itself when loaded, so changes by the caller alter the shared
        // data. Before loading, or when out of range, it returns a fresh empty list.
        if(this.seccatsLoaded && this.sections.size() > secId){
            return this.sections.get(secId).categories;
        }
        return new ArrayList<Category>();
    }

    public boolean hasSectionsAndCategories(){
        return this.sections.size() > 0;
    }

    public boolean hasSectionsAndCategoriesData(){
        String jsonString = getJsonString();
        // A failed parse saves "" to this file, so after one this turns false and doSetup treats
        // the data as missing.
        return (jsonString.length() > 10); // If the jsonString has 10 chars or fewer, it is nothing.
    }

    public void saveSectionsAndCategories(String content){
        try {
            // MODE_PRIVATE replaces the previous file. Failures are only printed, so callers get
            // no signal.
            FileOutputStream fos = mContext.openFileOutput(SECATS_FILE, Context.MODE_PRIVATE);
            fos.write(content.getBytes());
            fos.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private String getJsonString(){
        File file = new File(mContext.getFilesDir(), SECATS_FILE);

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                // readLine drops line endings, and each line gets '\n' back, so a non-empty file
                // gains a trailing newline, which the JSON parser accepts.
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e) {
            // A missing or unreadable file yields what was read so far.
        }

        return text.toString();
    }

    public void reloadSectionsAndCategories(Context context){
        String jsonString = getJsonString();
        loadSectionsAndCategories(jsonString);
    }

    public void loadSectionsAndCategories(String jsonString){
        // An empty file returns here, before anything changes: sections stay as they were,
        // seccatsLoaded is not set and the SecCatItem file is not rewritten.
        if (jsonString.length() <= 1){
            return;
        }

        int circlePosition = selectedNewsRegion();
        // A negative region index is clamped to 0. An index past the last circle matches nothing,
        // leaving sections empty and saving an empty SecCatItem list.
        if(circlePosition<0) circlePosition=0;

        ArrayList<SecCatItem> secCats = new ArrayList<>();
        try {

            // The list is replaced before parsing, so on a JSONException the sections added before
            // the error stay in memory.
            this.sections = new ArrayList<Section>();

            JSONObject json = new JSONObject(jsonString);
            JSONArray circles = json.getJSONArray("circles");

            int circlesLength = circles.length();
            for(int circleNum=0;circleNum<circlesLength;circleNum++){
                // Only the selected circle is parsed, and every other circle is skipped without
                // being read.
                if(circleNum != circlePosition) continue;

                JSONObject circle = circles.getJSONObject(circleNum);

                JSONArray sections = circle.getJSONArray("sections");
                int lengthSections = sections.length();

                for(int i=0;i<lengthSections;i++){

                    JSONObject section = sections.getJSONObject(i);
                    Section sec = new Section();
                    sec.secName = section.getString("name");
                    sec.secNameNative = section.getString("name_native");
                    // Only secflag is optional, defaulting to 0. A missing name, name_native or
                    // categories key, or a missing category field, throws JSONException.
                    sec.secFlag = (section.has("secflag") ? section.getInt("secflag") : 0);

                    JSONArray categories = section.getJSONArray("categories");
                    int categoryLength = categories.length();

                    ArrayList<Category> iCategories = new ArrayList<Category>();

                    for(int a=0; a<categoryLength; a++){
                        JSONObject category = categories.getJSONObject(a);

                        Category cat = new Category();
                        cat.catLabel = category.getString("label");
                        cat.catName  = category.getString("name");
                        cat.catFlag  = category.getInt("catflag");
                        cat.catFeed  = category.getString("feedurl");

                        // Root categories are still read above, so their missing fields still fail
                        // the parse, but they are neither stored nor added to secCats.
                        if(!sec.secName.equals(CAT_ROOT)) {

                            // Each category yields one item, plus one more for each alias below,
                            // all mapping to the same catFlag and section. For example, two
                            // aliases give three items.
                            secCats.add(new SecCatItem(cat.catName.toLowerCase(), cat.catFlag, sec.secName.toLowerCase(), sec.secFlag));

                            // if this category has any aliases, we need to add it as an array list of aliases.
                            if(category.has("aliases")){
                                JSONArray aliases = category.getJSONArray("aliases");

                                cat.aliases = new ArrayList<String>();

                                for(int ali = 0; ali < aliases.length(); ali++){
                                    String alias = aliases.getString(ali);
                                    cat.aliases.add(alias);

                                    secCats.add(new SecCatItem(alias.toLowerCase(), cat.catFlag, sec.secName.toLowerCase(), sec.secFlag));
                                }
                            }

                            iCategories.add(cat);

                            // Runs after the SecCatItem entries are built and touches only
                            // catLabel, so name-based lookups are unaffected.
                            if(this.useGlyphEncoding) {
                                cat.catLabel = MNTamilUtils.convertFromUnicodeToGlyphEncoding(cat.catLabel);
                            }
                        }
                    }

                    sec.categories = iCategories;
                    this.sections.add(sec);
                }
            }

        }catch(JSONException je){
            // Empties the stored file so hasSectionsAndCategoriesData turns false and the next
            // doSetup fetches again with the progress dialog.
            saveSectionsAndCategories("");

            Log.e(TAG, je.getMessage() + je.getStackTrace().toString());

        }finally{

            // Runs on success and on JSON failure. After a failure, secCats holds only the items
            // parsed before the error.
            this.seccatsLoaded = true;
            saveSecCatItems(secCats);

        }
    }

    /**
     * Overwrites the previous serialized list on every load. IO failures are only printed.
     */
    private void saveSecCatItems(ArrayList<SecCatItem> secCats){
        try
        {
            FileOutputStream fos =
                    mContext.openFileOutput(SECCATITEMSFILE, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(secCats);
            oos.close();
            fos.close();
            System.out.println("Object has been serialized");
        }
        catch(IOException ioe)
        {
            System.out.println("IOException is caught");
        }
    }

    /**
     * Returns null when the file is missing or cannot be read. The cast is unchecked, so an
     * element of another type would only fail when it is used.
     */
    public ArrayList<SecCatItem> getSecCatItems(){
        ArrayList<SecCatItem> secCats = null;
        try
        {
            FileInputStream fis = mContext.openFileInput(SECCATITEMSFILE);
            ObjectInputStream ois = new ObjectInputStream(fis);
            secCats = (ArrayList) ois.readObject();
            ois.close();
            fis.close();

            return secCats;

        }catch(IOException ioe){
            System.out.println("IOException is caught");
        }catch(ClassNotFoundException c){
            System.out.println("ClassNotFoundException is caught");
        }

        return null;
    }

    public boolean needsRefresh(){
        // Defaults to true when the flag was never written.
        return sp.getBoolean(KEY_MN_REFRESH, true);
    }

    public void setNeedsRefresh(boolean refresh){
        spEditor.putBoolean(KEY_MN_REFRESH, refresh);
        spEditor.commit();
    }

    /**
     * Non-static inner classes, so every instance holds a reference to the singleton. secLabel is
     * never filled by the loader.
     */
    public class Section{
        public String secLabel = "";
        public String secName = "";
        public String secNameNative = "";
        public int secFlag = 0;
        public ArrayList<Category> categories;

    }

    public class Category{
        public String catLabel = "";
        public String catName = "";
        public String catFeed = "";
        public int catFlag = 0;
        /**
         * Stays null when the category JSON has no "aliases" key.
         */
        public ArrayList<String> aliases;
    }

    /**
     * Pairs a section index with a category flag, not with a category index.
     */
    public class SectionCategoryID{
        public int sectionId = 0;
        public int catFlag   = 0;

        public SectionCategoryID(int sid, int cid){
            this.sectionId = sid;
            this.catFlag   = cid;
        }
    }
}
