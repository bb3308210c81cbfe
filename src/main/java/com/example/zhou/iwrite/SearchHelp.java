/*
 * Runs a staged keyword search over the writelist table of a local SQLite database on a worker
 * thread, and reports the number of hits to a Handler. startSearchLocal starts a thread that calls
 * searchMainFunc. That method opens the database, runs prefix and substring filters on the raw
 * key, splits the key into name tags and type tags with reformTagList, and then runs looser and
 * looser tag combinations. Each stage keeps its WHERE fragment in one of the mstr_filterN fields,
 * and later stages AND in the negation of earlier fragments (SqlLiketoNotLike), so the stages must
 * run in this order to avoid fetching a row twice. Rows collect in mlst_searchResultTmp.
 * SyncSearchResult copies them into the caller's list when a stage pushes the count to 500 or
 * more, or after the last stage runs.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance holds the state of one search: the key, the word-count clause and the six stage
 * fragments. Stages read and overwrite these fields as they run.
 */
public class SearchHelp
{
   /**
    * Receives the completion message. When it is null the search still runs, but no message is
    * sent.
    */
   private Handler   mh_msgHandler;
   /**
    * Used for the storage-permission check, the database path and the string-array resources read
    * by initTypeTagSource.
    */
   private Context   content;
   /**
    * Search text used by every filter. A null key is stored as "". searchMainFunc can prefix it
    * with "（原创）" before the stages start.
    */
   private String    mstr_Key;
   /**
    * The caller's list, passed in by reference. SyncSearchResult clears it and refills it from the
    * worker thread.
    */
   private ArrayList<Map<String,String>>      mlst_searchResult;
   /**
    * LoadDataByCursor inserts every fetched batch here. searchMainFunc clears it at the start, and
    * SyncSearchResult clears it again after copying.
    */
   private ArrayList<Map<String,String>>      mlst_searchResultTmp;     //先对结果累积到tmp中

   /**
    * Tag dictionary. Each map's KEY_TAG value is a tag string; reformTagList keeps any tag that
    * occurs as a substring of the key.
    */
   private ArrayList<HashMap<String,Object>>  mlst_tagData;
   /**
    * Maps a tag to its synonyms. Every tag condition adds one OR'd "name like '%synonym%'" per
    * entry. The map must be non-null whenever tag filters are built.
    */
   private HashMap<String,ArrayList<String>>  mmp_simTag;

   /**
    * Key under which each mlst_tagData map stores its tag text.
    */
   static public String  KEY_TAG = "tag";
   static public String  KEY_BOOL = "boolean";

   private boolean   mb_firstYC;          //是否有第一个优秀作文
   /**
    * Keys longer than this are cut before they are matched against the tag dictionary in
    * reformTagList.
    */
   private static final int  MAX_KEY_LENGTH = 20;

   /**
    * Checked after each stage: once the accumulated count reaches 500, the remaining stages are
    * skipped. Each single query also carries its own "limit 500".
    */
   private static final int  MAX_RECORD_NUM = 500;      //每个条件情况最多出现的情况
   private static final int  MAX_NAMETAG_NUM = 7;
   /**
    * Caps the number of name tags that reformTagList accepts from shorter tags. It is also the
    * threshold above which filter 7 runs.
    */
   private static final int  REG_NAMETAG_NUM = 5;

   /**
    * ANDed into every query. For example, MinWordNum 300 and MaxWordNum 800 give " wordnum >= 300
    * and wordnum <= 800".
    */
   private String          mstr_filterWordNum ;

   /**
    * Filled by initTypeTagSource. isMainTypeKey treats an exact match in any of these arrays as a
    * type tag.
    */
   private String[] grade_items;
   private String[] unit_items;
   private String[] class_items;
   private String[] search_items;

   /**
    * WHERE fragments of stages 1 to 6. Each later query negates the fragments already built, so
    * rows from earlier stages are not fetched again. A field stays null until its stage builds it,
    * and SqlLiketoNotLike turns null into "".
    */
   private String    mstr_filter1;
   private String    mstr_filter2;
   private String    mstr_filter3;
   private String    mstr_filter4;
   private String    mstr_filter5;
   private String    mstr_filter6;

   public SearchHelp(Handler handler, Context context, String key,
                     ArrayList<Map<String,String>> result,
                     ArrayList<HashMap<String,Object>>  data,
                     HashMap<String,ArrayList<String>>  map,int MinWordNum,int MaxWordNum)
   {
      // Stores the references as given. The result list is filled in place, so the caller sees the
      // results through its own object.
      mh_msgHandler = handler;
      content = context;
      mlst_searchResult = result;
      mlst_searchResultTmp = new ArrayList<Map<String,String>>();

      mstr_Key = key;
      // A null key becomes "" so the later contains, length and replace calls do not fail. With an
      // empty key, reformTagList adds no tags, so only stages 1 to 3 run.
      if (mstr_Key == null)
         mstr_Key = "";
      mlst_tagData = data;
      mmp_simTag = map;
      mb_firstYC = false;
      // Built once here, so the word-count range cannot change for this instance.
      mstr_filterWordNum = " wordnum >= " + MinWordNum + " and wordnum <= " + MaxWordNum;
   }

   public void startSearchLocal()
   {
      // The search runs off the calling thread, so the method returns at once. Let the message
      // arrive before starting another search on the same instance, because both threads would
      // share the temporary list and the filter fields.
      Thread loacalThread = new Thread(){
         @Override
         public void run() {
            // Returns the size of the temporary list at the moment the search stopped, or 0 when
            // the database or permission checks fail.
            int itotal = searchMainFunc();  //0:表示查询没有结果 其它表示查询结果个数

            // send message
            if (mh_msgHandler != null)
            {
               Message msg = mh_msgHandler.obtainMessage();
               // Message code 2304 carries the hit count in arg1. A count of 0 covers both "no
               // rows" and "search could not run".
               msg.what = 2304;
               msg.arg1 = itotal;
               mh_msgHandler.sendMessage(msg);
            }
         }
      };
      loacalThread.start();
   }

   private void SyncSearchResult()
   {
      // The temporary list is created in the constructor and re-created by searchMainFunc, so in
      // practice only a null caller list stops the copy.
      if (mlst_searchResult == null || mlst_searchResultTmp == null)
         return;
       //同步到官方的查询结果中
      mlst_searchResult.clear();
      // Previous results were cleared just above. Each row is copied into a new map holding only
      // the four display columns, in the order of the temporary list, so the 原创-first order from
      // LoadDataByCursor is kept.
      for (int i = 0;i < mlst_searchResultTmp.size();i++)
      {
         Map<String, String> map = new HashMap<String, String>();
         Map<String, String> map1 = mlst_searchResultTmp.get(i);
         map.put("name",map1.get("name"));
         map.put("maintype",map1.get("maintype"));
         map.put("subtype",map1.get("subtype"));
         map.put("wordnum",map1.get("wordnum"));
         mlst_searchResult.add(map);
      }
      // Clearing here leaves the instance ready for another searchMainFunc run.
      mlst_searchResultTmp.clear();
   }

   private int searchMainFunc()
   {
      // Without a destination list, nothing is queried and the count is 0.
      if (mlst_searchResult == null)
         return 0;
      if (mlst_searchResultTmp == null)
         mlst_searchResultTmp = new ArrayList<Map<String,String>>();
      else
         mlst_searchResultTmp.clear();

      // The database file lives in storage that needs permission, so the search stops with 0 when
      // CacheInfoMgr reports it is not granted.
      if (!CacheInfoMgr.ifHaveStoragePriv(content))
         return 0;
      String strDbName = CacheInfoMgr.Instance().getDBFileName();
      String filepath = CacheInfoMgr.Instance().getSystemDBFilePath(content, strDbName);
      // A missing file or a failed open also ends with 0. In that case no database handle is left
      // open.
      if (!CacheInfoMgr.Instance().isFileExist(filepath))
         return 0;
      SQLiteDatabase database =  null;
      try{
         // Opened read-write, but every statement issued in this class is a select.
         database = SQLiteDatabase.openDatabase(filepath, null , SQLiteDatabase.OPEN_READWRITE);
      } catch (Exception e)
      {
         e.printStackTrace();
         return 0;
      }

      int isearchRecordNum = 0;

      // When the flag is set and the key lacks the 原创 marker, the key is prefixed. Every filter
      // built after this point then looks for the prefixed form.
      if (mb_firstYC && !mstr_Key.contains("原创"))
         mstr_Key = "（原创）"+mstr_Key;

      // Stage 1 matches names made of the key followed by a hyphen. Stages 2 and 3 widen this to a
      // prefix match and then a substring match.
      searchByFilter1(database);     //nameFilter 输入关键字+“-%”
      isearchRecordNum = mlst_searchResultTmp.size();
      // Same early exit after every stage: sync the rows found so far, close the database and
      // report the count, so no later stage can add more rows.
      if (isearchRecordNum >= MAX_RECORD_NUM)
      {
         SyncSearchResult();
         database.close();
         return isearchRecordNum;
      }
      searchByFilter2(database);     //nameFilter
      isearchRecordNum = mlst_searchResultTmp.size();
      if (isearchRecordNum >= MAX_RECORD_NUM)
      {
         SyncSearchResult();
         database.close();
         return isearchRecordNum;
      }
      // Stage 3 is the last stage that uses the raw key. Everything after it depends on the tags
      // produced by reformTagList.
      searchByFilter3(database);//1,2为默认的查询
      isearchRecordNum = mlst_searchResultTmp.size();
      if (isearchRecordNum >= MAX_RECORD_NUM)
      {
         SyncSearchResult();
         database.close();
         return isearchRecordNum;
      }
      //是否是名称查询
      ArrayList<String>  unitTypeList = new ArrayList<String>();
      ArrayList<String>  nameTagList = new ArrayList<String>();
      // Splits the key into name tags (matched against name) and type tags (matched against
      // maintype). Both lists come back empty when the key is empty.
      reformTagList(nameTagList, unitTypeList);
      // Example: the key "abc" gives the single name tag "abc" and no type tags. Stage 3 already
      // ran "name like '%abc%'", so a tag search would repeat the same condition. The method syncs
      // and returns instead.
      if ( unitTypeList.size() <= 0 && nameTagList.size() == 1)
      {
         String checkMKey = nameTagList.get(0);
         checkMKey = checkMKey.trim();
         if (mstr_Key.equals(checkMKey)) //无类别参考条件，又是第一个条件，直接按Filter3不用再查询
         {
            SyncSearchResult();
            database.close();
            return isearchRecordNum;
         }
      }

      // Exactly one branch runs, depending on which tag lists are non-empty. When both are empty,
      // no tag stage runs and the count stays as it was after stage 3.
      if (nameTagList.size() <= 0 && unitTypeList.size() > 0)
      {
         isearchRecordNum = procSearchFilterTypeOnly(database,unitTypeList);
      }
      else if (nameTagList.size() > 0 && unitTypeList.size() <= 0)
      {
         isearchRecordNum = procSearchFilterNameOnly(database,nameTagList);
      }
      else if (nameTagList.size() > 0 && unitTypeList.size() > 0)
      {
         // With both kinds of tags, the name-plus-type stages run first. The type-only stages then
         // run with what is left, and they overwrite mstr_filter4 to mstr_filter6 with their own
         // fragments. The count reported is the list size after the type stages.
         procSearchFilterNameType(database,nameTagList,unitTypeList);
         isearchRecordNum = procSearchFilterTypeOnly(database,unitTypeList);
      }
      // Reached when the tag stages finish, whatever their count, so results below the 500
      // threshold are still delivered.
      SyncSearchResult();
      database.close();
      return isearchRecordNum;
   }
   private void searchByFilter1(SQLiteDatabase database)
   {
      // Example: the key "abc" gives "name like 'abc-%' ", which matches names such as "abc-2".
      // escapeSql doubles any single quote in the key.
      mstr_filter1 = createFilter1();
      String searchSQL = "select * from writelist where ( " + mstr_filter1 + " )" + " and ( "+ mstr_filterWordNum + " ) limit 500 offset 0 ";
      searchBySQL(database, searchSQL);
   }
   private void searchByFilter2(SQLiteDatabase database)
   {
      mstr_filter2 = createFilter2();
      // Stage 2 is a plain prefix match. It excludes stage 1 rows by ANDing the negated stage 1
      // fragment.
      String notFilter1 = SqlLiketoNotLike(mstr_filter1);
      String searchSQL = "select * from writelist where (( " + mstr_filter2 + ") and ( " + notFilter1 +")) and ( " + mstr_filterWordNum +" ) limit 500 offset 0 ";
      searchBySQL(database, searchSQL);
   }
   private void searchByFilter3(SQLiteDatabase database)
   {
      // Substring match on the key. It excludes both earlier stages, so with the key "abc" it only
      // adds names that contain "abc" without starting with it.
      mstr_filter3 = createFilter3();
      String notFilter1 = SqlLiketoNotLike(mstr_filter1);
      String notFilter2 = SqlLiketoNotLike(mstr_filter2);
      String searchSQL = "select * from writelist where (( " + mstr_filter3 + ") and ( " + notFilter1 +") and ( " + notFilter2 + ")) and ( " + mstr_filterWordNum +" ) limit 500 offset 0 ";
      searchBySQL(database, searchSQL);
   }
   /**
    * Despite the parameter name, searchMainFunc passes the type tag list here. Stages 4 to 6 run
    * in order, with the usual stop at 500, and the method returns the size of the temporary list.
    */
   private int procSearchFilterTypeOnly(SQLiteDatabase database, ArrayList<String> nameTagList)
   {
      int isearchRecordNum = mlst_searchResultTmp.size();
      if (nameTagList == null || nameTagList.size() <= 0)
      {
         return isearchRecordNum;
      }
      searchTypeFilter4(database,nameTagList);
      isearchRecordNum = mlst_searchResultTmp.size();
      if (isearchRecordNum >= MAX_RECORD_NUM)
         return isearchRecordNum;
      searchTypeFilter5(database,nameTagList);
      isearchRecordNum = mlst_searchResultTmp.size();
      if (isearchRecordNum >= MAX_RECORD_NUM)
         return isearchRecordNum;
      searchTypeFilter6(database,nameTagList);
      isearchRecordNum = mlst_searchResultTmp.size();
      return isearchRecordNum;
   }
   private void searchTypeFilter4(SQLiteDatabase database,ArrayList<String>  typeTagList)
   {
      // Negations of stages 1 to 3 are taken before mstr_filter4 is overwritten, so this query
      // excludes only the raw-key stages.
      String notFilter1 = SqlLiketoNotLike(mstr_filter1);
      String notFilter2 = SqlLiketoNotLike(mstr_filter2);
      String notFilter3 = SqlLiketoNotLike(mstr_filter3);
      //只按类型搜索

      mstr_filter4 = createTypeFilter4(typeTagList);
      if (mstr_filter4.length() <= 0)
         return ;

      String searchSQL = "select * from writelist where (( " + mstr_filter4 + ") and ( " + notFilter1 +
              ") and ( " + notFilter2 + "" +
              ") and ( " + notFilter3 +")) and ( " + mstr_filterWordNum +" ) limit 500 offset 0 ";
      searchBySQL(database, searchSQL);
   }
   private String  createTypeFilter4(ArrayList<String>  typeTagList)
   {
      // Stage 4 for type tags is just the AND of all type tags on maintype.
      String result = createMaintypeFilter(typeTagList);
      return result;
   }

   private void searchTypeFilter5(SQLiteDatabase database,ArrayList<String>  typeTagList)
   {
      //名称筛选 + 类型筛选  一一对应

      String notFilter1 = SqlLiketoNotLike(mstr_filter1);
      String notFilter2 = SqlLiketoNotLike(mstr_filter2);
      String notFilter3 = SqlLiketoNotLike(mstr_filter3);
      String notFilter4 = SqlLiketoNotLike(mstr_filter4);
      // Empty when there are fewer than two type tags. In that case no query runs and mstr_filter5
      // stays "".
      mstr_filter5 = createTypeFilter5(typeTagList);
      if (mstr_filter5.length() <= 0)
         return ;

      String searchSQL = "select * from writelist where (( " + mstr_filter5 + ") and ( " + notFilter1 +
              ") and ( " + notFilter2 + "" +
              ") and ( " + notFilter3 + "" +
              ") and ( " + notFilter4 + "" +
              ")) and ( " + mstr_filterWordNum +" ) limit 500 offset 0 ";
      searchBySQL(database, searchSQL);

   }
   /**
    * Builds one alternative per type tag: the name must contain that tag or one of its synonyms,
    * and maintype must contain all the other type tags. Example with types [X, Y, Z]: (name~X and
    * maintype~Y and maintype~Z) or (name~Y and maintype~X and maintype~Z) or (name~Z and
    * maintype~X and maintype~Y). Returns "" when there are fewer than two types.
    */
   private String createTypeFilter5(ArrayList<String>  typeTagList)
   {
      String nameCondition = "";
      if (typeTagList == null || typeTagList.size() <= 1)
         return nameCondition;

      ArrayList<String>  useTagList = new ArrayList<String>(); //用于截取名称的条件
      ArrayList<ArrayList<String>>  extTypeTagList = new ArrayList<ArrayList<String>>();

      // Entry i of extTypeTagList holds every type tag except tag i. useTagList ends up equal to
      // the input list, in the same order.
      for (int i = 0;i < typeTagList.size();i++)    //排列组合获取其它项
      {
         String markKey = typeTagList.get(i);
         useTagList.add(markKey);     //要修改
         //类别组合  //markKey 固定值
         ArrayList<String> typesTagList = new ArrayList<String>();
         for (int j = 0;j < typeTagList.size();j++)
         {
            if (i != j)
               typesTagList.add(typeTagList.get(j));
         }
         extTypeTagList.add(typesTagList);
      }

      StringBuilder searchSQL = new StringBuilder();
      //合并组合条件
      String baseTitle = useTagList.get(0);  //基准为第一个类别
      // The first alternative opens three parentheses. The name group closes one, and the maintype
      // group closes the other two with " ))".
      searchSQL.append(" ((( name like '%").append(escapeSql(baseTitle)).append("%' ");
      ArrayList<String> simTags = mmp_simTag.get(baseTitle);
      if (simTags != null && simTags.size() > 0)
      for (int i = 0;i < simTags.size();i++)
      {
         String temp = simTags.get(i);
         searchSQL.append(" or ").append( "name like '%").append(escapeSql(temp)).append("%'");
      }
      searchSQL.append(" )");
      // At least two type tags are present, so every "all other tags" list has one or more
      // entries. The "and ( maintype" group is therefore always opened and later closed.
      ArrayList<String> baseTypeList = extTypeTagList.get(0);
      for (int inTag = 0;inTag < baseTypeList.size(); inTag++)
      {
         String condition = baseTypeList.get(inTag);
         if (inTag == 0)
            searchSQL.append( " and ( maintype like '%").append(escapeSql(condition)).append("%' ");
         else
            searchSQL.append( " and ").append(" maintype like '%").append(escapeSql(condition)).append("%' ");

      }
      searchSQL.append( " ))");

      // Alternatives 1 to n-1 are OR'd onto the first. Each one is wrapped as " or (( name ... )
      // and ( maintype ... ))".
      for (int i = 1;i < useTagList.size(); i++) //同类条件 或得关系
      {
         String extTag = useTagList.get(i);      //另外的固定条件
         searchSQL.append( " or ((").append(" name like '%").append(escapeSql(extTag)).append("%' ");
         ArrayList<String> extsimTags = mmp_simTag.get(extTag);
         if (extsimTags != null && extsimTags.size() > 0)
            for (int k = 0;k < extsimTags.size();k++)
            {
               String temp = extsimTags.get(k);
               searchSQL.append(" or ").append( "name like '%").append(escapeSql(temp)).append("%'");
            }
         searchSQL.append(" )");

         ArrayList<String> typeList = extTypeTagList.get(i);  //要截取的类别，或者关系
         for (int inTag = 0;inTag < typeList.size(); inTag++)
         {
            String condition = typeList.get(inTag);
            if (inTag == 0)
               searchSQL.append( " and ( maintype like '%").append(escapeSql(condition)).append("%' ");
            else
               searchSQL.append( " and ").append(" maintype like '%").append(escapeSql(condition)).append("%' ");

         }
         searchSQL.append( "))");
      }
      // Closes the outermost parenthesis opened by the first alternative.
      searchSQL.append( " )");

      nameCondition = searchSQL.toString();
      return nameCondition;
   }
   private void searchTypeFilter6(SQLiteDatabase database,ArrayList<String>  typeTagList)
   {
      //名称筛选 + 类型筛选  一一对应
      String notFilter1 = SqlLiketoNotLike(mstr_filter1);
      String notFilter2 = SqlLiketoNotLike(mstr_filter2);
      String notFilter3 = SqlLiketoNotLike(mstr_filter3);
      String notFilter4 = SqlLiketoNotLike(mstr_filter4);
      String notFilter5 = SqlLiketoNotLike(mstr_filter5);
      // Needs at least three type tags, otherwise the fragment is "" and the stage returns without
      // a query.
      mstr_filter6 = createTypeFilter6(typeTagList);
      if (mstr_filter6.length() <= 0)
         return ;

      String searchSQL = "select * from writelist where (( " + mstr_filter6 + ") and ( " + notFilter1 + "" +
              ") and ( " + notFilter2 + "" +
              ") and ( " + notFilter3 + "" +
              ") and ( " + notFilter4 + "" +
              ") and ( " + notFilter5 + "" +
              ")) and ( " + mstr_filterWordNum +" ) limit 500 offset 0 ";

      searchBySQL(database, searchSQL);
   }
   /**
    * Builds one alternative per pair of type tags: the name must contain both tags of the pair
    * (each with its synonyms), and maintype must contain every remaining tag. With n tags this
    * gives n(n-1)/2 alternatives. Example with [X, Y, Z]: name~X,Y with maintype~Z; name~X,Z with
    * maintype~Y; name~Y,Z with maintype~X.
    */
   private String createTypeFilter6(ArrayList<String>  typeTagList)
   {
      //名称筛选 + 类型筛选  一一对应
      String nameCondition = "";
      if (typeTagList == null || typeTagList.size() <= 2)
         return nameCondition;

      ArrayList<ArrayList<String>>  baseTypeTagList = new ArrayList<ArrayList<String>>(); //用于截取名称的条件
      ArrayList<ArrayList<String>>  extNameTagList = new ArrayList<ArrayList<String>>();

      // The pairs come in order (0,1), (0,2), ..., (1,2), and so on. extNameTagList gets the pair,
      // while baseTypeTagList gets the tags left over, despite the names.
      for (int i = 0;i < typeTagList.size() - 1;i++)    //排列组合获取其它项
      {
         for (int j = i + 1;j < typeTagList.size();j++)
         {
            ArrayList<String> baseTags = new ArrayList<String>();
            ArrayList<String> types = new ArrayList<String>();
            for (int k = 0; k < typeTagList.size(); k++)  //获取 除类型外其余的所有组合
            {
               if (k == i || k == j)
                  baseTags.add(typeTagList.get(k));
               else
                  types.add(typeTagList.get(k));
            }

            baseTypeTagList.add(types); //要修改
            extNameTagList.add(baseTags);
         }
      }
      //合并组合条件
      StringBuilder searchSQL = new StringBuilder();

      // With three or more tags, each pair has two entries and each remainder has at least one.
      // Both the name group and the maintype group are therefore always emitted.
      ArrayList<String> baseTypeList = extNameTagList.get(0);
      searchSQL.append(" (");
      for (int inTag = 0;inTag < baseTypeList.size(); inTag++)
      {
         String condition = baseTypeList.get(inTag);
         if (inTag == 0)
         {
            searchSQL.append( " ((( name like '%").append(escapeSql(condition)).append("%' ");
            ArrayList<String> simTags = mmp_simTag.get(condition);
            if (simTags != null && simTags.size() > 0)
               for (int i = 0;i < simTags.size();i++)
               {
                  String temp = simTags.get(i);
                  searchSQL.append(" or ").append( "name like '%").append(escapeSql(temp)).append("%'");
               }
            searchSQL.append(" )");
         }
         else
         {
            searchSQL.append( " and ( name like '%").append(escapeSql(condition)).append("%' ");
            ArrayList<String> simTags = mmp_simTag.get(condition);
            if (simTags != null && simTags.size() > 0)
               for (int i = 0;i < simTags.size();i++)
               {
                  String temp = simTags.get(i);
                  searchSQL.append(" or ").append( "name like '%").append(escapeSql(temp)).append("%'");
               }
            searchSQL.append(" )");
         }
      }
      searchSQL.append( ") ");
      ArrayList<String> baseNameList = baseTypeTagList.get(0);
      for (int i  = 0;i < baseNameList.size();i++)
      {
         String temp = baseNameList.get(i);
         if (i == 0)
            searchSQL.append( " and ( maintype like '%").append(escapeSql(temp)).append("%' ");
         else
            searchSQL.append( " and ").append(" maintype like '%").append(escapeSql(temp)).append("%' ");
      }
      searchSQL.append( " ))");

      // The alternatives after the first follow the same pattern, each prefixed with " or (((".
      for (int i = 1;i < extNameTagList.size(); i++) //同类条件 或得关系
      {
         ArrayList<String> typeList = extNameTagList.get(i);
         for (int inTag = 0;inTag < typeList.size(); inTag++)
         {
            String condition = typeList.get(inTag);
            if (inTag == 0)
            {
               searchSQL.append( " or ((( name like '%").append(escapeSql(condition)).append("%' ");
               ArrayList<String> simTags = mmp_simTag.get(condition);
               if (simTags != null && simTags.size() > 0)
                  for (int k = 0;k < simTags.size();k++)
                  {
                     String temp = simTags.get(k);
                     searchSQL.append(" or ").append( "name like '%").append(escapeSql(temp)).append("%'");
                  }
               searchSQL.append(" )");
            }
            else
            {
               searchSQL.append( " and ( name like '%").append(escapeSql(condition)).append("%' ");
               ArrayList<String> simTags = mmp_simTag.get(condition);
               if (simTags != null && simTags.size() > 0)
                  for (int k = 0;k < simTags.size();k++)
                  {
                     String temp = simTags.get(k);
                     searchSQL.append(" or ").append( "name like '%").append(escapeSql(temp)).append("%'");
                  }
               searchSQL.append(" )");
            }
         }
         searchSQL.append( ") ");
         ArrayList<String> baseName = baseTypeTagList.get(i);
         for (int k = 0; k < baseName.size(); k++)
         {
            String condition = baseName.get(k);
            if (k == 0)
               searchSQL.append( " and ( maintype like '%").append(escapeSql(condition)).append("%' ");
            else
               searchSQL.append( " and ").append(" maintype like '%").append(escapeSql(condition)).append("%' ");

         }
         searchSQL.append("))");
      }
      searchSQL.append( " )");
      nameCondition = searchSQL.toString();
      return nameCondition;
   }

   /**
    * Runs stages 4, 5 and 6 for name tags, stopping once the list reaches 500. It may then run
    * filter 7. It returns the final size of the temporary list.
    */
   private int procSearchFilterNameOnly(SQLiteDatabase database, ArrayList<String> nameTagList)
   {
      int isearchRecordNum = mlst_searchResultTmp.size();
      if (nameTagList == null || nameTagList.size() <= 0)
      {
         return isearchRecordNum;
      }
      searchNameFilter4(database,nameTagList);
      isearchRecordNum = mlst_searchResultTmp.size();
      if (isearchRecordNum >= MAX_RECORD_NUM)
         return isearchRecordNum;
      searchNameFilter5(database,nameTagList);
      isearchRecordNum = mlst_searchResultTmp.size();
      if (isearchRecordNum >= MAX_RECORD_NUM)
         return isearchRecordNum;
      searchNameFilter6(database,nameTagList);
      isearchRecordNum = mlst_searchResultTmp.size();
      if (isearchRecordNum >= MAX_RECORD_NUM)
         return isearchRecordNum;
      else
      {
         // Example: 6 name tags always run filter 7. With 4 or 5 tags, filter 7 runs only when the
         // temporary list is still empty, counting stages 1 to 3 as well. With 3 or fewer tags it
         // never runs here.
         if (nameTagList.size() > REG_NAMETAG_NUM)      //第一条件已经加进limit搜索，所以这里要大于而不是大于等于
            searchNameOnlyFilter7(database, nameTagList);
         else if (isearchRecordNum <= 0 && nameTagList.size() > (REG_NAMETAG_NUM - 2)) // 如果搜不到，且作为单关键的截取导致有to many 或 to more because的情况，
            searchNameOnlyFilter7(database, nameTagList);
      }
      isearchRecordNum = mlst_searchResultTmp.size();
      return isearchRecordNum;
   }
   /**
    * Stage 4 for name tags requires every name tag, or one of its synonyms, to appear in the name.
    */
   private void searchNameFilter4(SQLiteDatabase database,ArrayList<String> nameTagList)
   {
      if (nameTagList == null || nameTagList.size() <= 0)
         return;

      mstr_filter4 = createFilterTag(nameTagList);
      String checkKey = mstr_Key;
      // The check ignores any 原创 marker, so a key prefixed by searchMainFunc can still match the
      // special case below.
      checkKey = checkKey.replace("原创","");

      //他了  当第一个字是“他”，最后一个字是“了”
      if (checkKey.length() <= 4
              && (checkKey.indexOf("他") == 0 || checkKey.indexOf("她") == 0)
              && (checkKey.indexOf("了") == (checkKey.length() -1)))
      {
         // Special case for a key of at most four characters that starts with 他 or 她 and ends with
         // 了. Example: for "他笑了", the names must start with 他 (or contain "原创）他") and also contain
         // "了-". This replaces the tag condition entirely.
         String condition4 = " ( ( name like '" +
                 checkKey.substring(0,1) +
                 "%' and name like '%了-%' ) or ( name like '%原创）" +
                 checkKey.substring(0,1) +
                 "%' and name like '%了-%' ) )";
         mstr_filter4 = condition4;
      }

      String notFilter1 = SqlLiketoNotLike(mstr_filter1);
      String notFilter2 = SqlLiketoNotLike(mstr_filter2);
      String notFilter3 = SqlLiketoNotLike(mstr_filter3);

      // With a non-empty tag list, createFilterTag always returns text, so this only guards the
      // empty case.
      if (mstr_filter4.length() <= 0)
         return ;

      String searchSQL = "select * from writelist where (( " + mstr_filter4 + ") and ( " + notFilter1 +
              ") and ( " + notFilter2 + "" +
              ") and ( " + notFilter3 +")) and ( " + mstr_filterWordNum +" ) limit 500 offset 0 ";

      searchBySQL(database, searchSQL);
   }
   /**
    * Stage 5 for name tags needs at least two tags. The 原创 tag is taken out of the combinations;
    * its presence alone decides which branch runs.
    */
   private void searchNameFilter5(SQLiteDatabase database,ArrayList<String> nameTagList)
   {
      if (nameTagList == null || nameTagList.size() <= 1)
         return;

      ArrayList<String>  baseTagList = new ArrayList<String>(); //用于截取名称的条件
      boolean baseBox= false;    //原创
      /*
         原创 每个字（m个）每个字+string(m阶排列)
      */
      for (int i = 0;i < nameTagList.size(); i++)
      {
         String markKey = nameTagList.get(i);   //name
         if (markKey.equals("原创"))
            baseBox = true;
         else
            baseTagList.add(markKey);
      }

      String notFilter1 = SqlLiketoNotLike(mstr_filter1);
      String notFilter2 = SqlLiketoNotLike(mstr_filter2);
      String notFilter3 = SqlLiketoNotLike(mstr_filter3);
      String notFilter4 = SqlLiketoNotLike(mstr_filter4);

      String filter5SQL;
      // With 原创 present, the stage searches all the other tags together, so it drops only the 原创
      // requirement. Example: [原创, A, B] searches A and B.
      if (baseBox)
      {
         mstr_filter5 = createFilterTag(baseTagList);
         if (mstr_filter5.length() <= 0)
            return ;
         filter5SQL = mstr_filter5;
      }
      else    //全排列
      {
         // Without 原创, each combination leaves one tag out. Example: [A, B, C] gives [B,C], [A,C]
         // and [A,B]. mstr_filter5 keeps the OR of all of them, so later stages exclude every
         // combination.
         ArrayList<ArrayList<String>>  extTagList = new ArrayList<ArrayList<String>>();
         createCombineTagsOnce(baseTagList, extTagList);
         mstr_filter5 = createFilterComb(extTagList);
         if (mstr_filter5.length() <= 0)
            return ;
         // The last combination, which drops the final tag, is queried on its own first, so its
         // rows are inserted before those of the other combinations. Example: [A, B, C] first
         // queries A and B, then (B and C) or (A and C).
         if (extTagList.size() > 1)   //如果大于当前条件组合的情况下最后一个条件被去掉
         {
            ArrayList<String> tags = extTagList.get(extTagList.size() - 1);
            String lastFilter5 = createFilterTag(tags);
            extTagList.remove(extTagList.size() - 1);
            String searchSQL1 = "select * from writelist where (( " + lastFilter5 + ") and ( " + notFilter1 + "" +
                    ") and ( " + notFilter2 + "" +
                    ") and ( " + notFilter3 + "" +
                    ") and ( " + notFilter4 + "" +
                    ")) and ( " + mstr_filterWordNum +" ) limit 500 offset 0 ";
            searchBySQL(database, searchSQL1);
         }
         filter5SQL = createFilterComb(extTagList);
      }

      if (filter5SQL.length() <= 0)
         return ;

      String searchSQL = "select * from writelist where (( " + filter5SQL + ") and ( " + notFilter1 +
                          ") and ( " + notFilter2 + "" +
                          ") and ( " + notFilter3 + "" +
                          ") and ( " + notFilter4 + "" +
                          ")) and ( " + mstr_filterWordNum +" ) limit 500 offset 0 ";
      searchBySQL(database, searchSQL);
   }
   private void searchNameFilter6(SQLiteDatabase database,ArrayList<String> nameTagList)
   {
      // Stage 6 for name tags needs at least three tags, counting 原创.
      if (nameTagList == null || nameTagList.size() <= 2)
         return;

      ArrayList<String>  baseTagList = new ArrayList<String>(); //用于截取名称的条件
      boolean baseBox = false;
      for (int i = 0; i < nameTagList.size(); i++)
      {
         String markKey = nameTagList.get(i);   //name
         if (markKey.equals("原创"))
            baseBox = true;
         else
            baseTagList.add(markKey);
      }
      String notFilter1 = SqlLiketoNotLike(mstr_filter1);
      String notFilter2 = SqlLiketoNotLike(mstr_filter2);
      String notFilter3 = SqlLiketoNotLike(mstr_filter3);
      String notFilter4 = SqlLiketoNotLike(mstr_filter4);
      String notFilter5 = SqlLiketoNotLike(mstr_filter5);
      ArrayList<ArrayList<String>>  extTagList = new ArrayList<ArrayList<String>>();
      // Example: [原创, A, B] leaves one tag out of [A, B], giving [B] and [A]. [A, B, C] without 原创
      // leaves two tags out, giving [C], [B] and [A].
      if (baseBox) //如果结果库中有原创，则全排列内容中取m-1个进行组合
      {
         createCombineTagsOnce(baseTagList, extTagList);
      }
      else
      {
         createCombineTagsTwice(baseTagList, extTagList);
      }

      mstr_filter6 = createFilterComb(extTagList);
      if (mstr_filter6.length() <= 0)
         return ;
      // As in stage 5, the last combination gets its own earlier query. This happens only when
      // there are more than one (with 原创) or more than two (without) combinations. Example: [A, B,
      // C] queries A first, then C or B.
      if (extTagList.size() > (baseBox ? 1 : 2)) //当筛选标签中有原创，且剩下的标签大于1时，会去除1个，其它标签类别

      {
         ArrayList<String> tags = extTagList.get(extTagList.size() - 1);
         String lastFilter6 = createFilterTag(tags);
         extTagList.remove(extTagList.size() - 1);
         String searchSQL1 = "select * from writelist where (( " + lastFilter6 + ") and ( " + notFilter1 + "" +
                    ") and ( " + notFilter2 + "" +
                    ") and ( " + notFilter3 + "" +
                    ") and ( " + notFilter4 + "" +
                    ") and ( " + notFilter5 + "" +
                    ")) and ( " + mstr_filterWordNum +" ) limit 500 offset 0 ";

         searchBySQL(database, searchSQL1);
      }
      String filter6SQL = createFilterComb(extTagList);
      if (filter6SQL.length() <= 0)
         return ;
      String searchSQL = "select * from writelist where (( " + filter6SQL + ") and ( " + notFilter1 +
              ") and ( " + notFilter2 + "" +
              ") and ( " + notFilter3 + "" +
              ") and ( " + notFilter4 + "" +
              ") and ( " + notFilter5 + "" +
              ")) and ( " + mstr_filterWordNum +" ) limit 500 offset 0 ";

      searchBySQL(database, searchSQL);
   }
   /**
    * Same sequence as procSearchFilterNameOnly, but every name condition is combined with the type
    * tags through createNameTypeFilter. Filter 7 at the end looks at names only.
    */
   private int procSearchFilterNameType(SQLiteDatabase database,ArrayList<String> nameTagList,ArrayList<String>  typeTagList)
   {
      int isearchRecordNum = mlst_searchResultTmp.size();
      if (nameTagList == null || nameTagList.size() <= 0
              || typeTagList == null || typeTagList.size() <= 0)
      {
         return isearchRecordNum;
      }
      searchNameTypeFilter4(database,nameTagList,typeTagList);
      isearchRecordNum = mlst_searchResultTmp.size();
      if (isearchRecordNum >= MAX_RECORD_NUM)
         return isearchRecordNum;
      searchNameTypeFilter5(database,nameTagList,typeTagList);
      isearchRecordNum = mlst_searchResultTmp.size();
      if (isearchRecordNum >= MAX_RECORD_NUM)
         return isearchRecordNum;
      // The count returned is the one taken after stage 5. searchMainFunc computes its own count
      // afterwards from the type-only stages.
      searchNameTypeFilter6(database,nameTagList,typeTagList);
      if (mlst_searchResultTmp.size() >= MAX_RECORD_NUM)
         return isearchRecordNum;
      else
      {
         int maxTagLen = 0;
         if (nameTagList.size() > REG_NAMETAG_NUM)
            searchNameOnlyFilter7(database,nameTagList);
         else
         {
            for (int i = 0;i < nameTagList.size();i++)
            {
               int taglen = nameTagList.get(i).length();
               if (taglen > maxTagLen)
                  maxTagLen = taglen;
            }
            // Filter 7 also runs when any name tag is three or more characters long. Example: tags
            // [ab, cde] give maxTagLen 3, so the first tag is searched alone.
            if (maxTagLen >= 3)
               searchNameOnlyFilter7(database,nameTagList);
         }
      }
      return isearchRecordNum;
   }
   private void searchNameTypeFilter4(SQLiteDatabase database,ArrayList<String> nameTagList,ArrayList<String>  typeTagList)
   {
      //名称、类型筛选
      if (nameTagList == null || nameTagList.size() <= 0
              || typeTagList == null || typeTagList.size() <= 0)
         return;

      // Combines all name tags with all type tags. See createNameTypeFilter for the two variants
      // it ORs together.
      mstr_filter4 = createNameTypeFilter(nameTagList,typeTagList);
      if (mstr_filter4.length() <= 0)
         return ;

      String notFilter1 = SqlLiketoNotLike(mstr_filter1);
      String notFilter2 = SqlLiketoNotLike(mstr_filter2);
      String notFilter3 = SqlLiketoNotLike(mstr_filter3);
      String searchSQL = "select * from writelist where (( " + mstr_filter4 + ") and ( " + notFilter1 + "" +
              ") and ( " + notFilter2 + "" +
              ") and ( " + notFilter3 + ")) and ( " + mstr_filterWordNum +" ) limit 500 offset 0 ";

      searchBySQL(database, searchSQL);
   }
   /**
    * Follows searchNameFilter5, except that each combination of name tags is passed through
    * createNameTypeFilter with the full type list.
    */
   private void searchNameTypeFilter5(SQLiteDatabase database,ArrayList<String> nameTagList,ArrayList<String> typeTagList)
   {
      if (nameTagList == null || nameTagList.size() <= 0
              || typeTagList == null || typeTagList.size() <= 0)
         return;

      ArrayList<String>  baseTagList = new ArrayList<String>(); //用于截取名称的条件
      boolean baseBox = false;
      for (int i = 0; i < nameTagList.size(); i++)
      {
         String markKey = nameTagList.get(i);   //name
         if (markKey.equals("原创"))
            baseBox = true;
         else
            baseTagList.add(markKey);
      }

      String notFilter1 = SqlLiketoNotLike(mstr_filter1);
      String notFilter2 = SqlLiketoNotLike(mstr_filter2);
      String notFilter3 = SqlLiketoNotLike(mstr_filter3);
      String notFilter4 = SqlLiketoNotLike(mstr_filter4);

      // This value stays as the fragment only when 原创 is present. Otherwise the OR of the
      // combinations built below replaces it.
      mstr_filter5 = createNameTypeFilter(baseTagList, typeTagList);

      String filterSQL;
      if (baseBox)
      {
         if (mstr_filter5.length() <= 0)
            return ;
         filterSQL = mstr_filter5;
      }
      else
      {
         ArrayList<ArrayList<String>>  extTagList = new ArrayList<ArrayList<String>>();
         // Needs at least two non-原创 name tags. With a single tag such as [A], no combination is
         // made, both fragments are "", and the stage returns without a query.
         createCombineTagsOnce(baseTagList, extTagList);

         mstr_filter5 = createFilterNameTypeComb(extTagList,typeTagList);
         if (extTagList.size() > 1)   //如果大于当前条件组合的情况下最后一个条件被去掉
         {
            ArrayList<String> tags = extTagList.get(extTagList.size() - 1);
            String mfilter5 = createNameTypeFilter(tags, typeTagList);
            String lastFilter5 = mfilter5;
            extTagList.remove(extTagList.size() - 1);
            String searchSQL1 = "select * from writelist where (( " + lastFilter5 + ") and ( " + notFilter1 + "" +
                    ") and ( " + notFilter2 + "" +
                    ") and ( " + notFilter3 + "" +
                    ") and ( " + notFilter4 + "" +
                    ")) and ( " + mstr_filterWordNum +" ) limit 500 offset 0 ";
            searchBySQL(database, searchSQL1);
         }
         filterSQL = createFilterNameTypeComb(extTagList,typeTagList);
      }
      if (mstr_filter5.length() <= 0 || filterSQL.length() <= 0)
         return ;

      String searchSQL = "select * from writelist where (( " + filterSQL + ") and ( " + notFilter1 +
              ") and ( " + notFilter2 + "" +
              ") and ( " + notFilter3 + "" +
              ") and ( " + notFilter4 + "" +
              ")) and ( " + mstr_filterWordNum +" ) limit 500 offset 0 ";

      searchBySQL(database, searchSQL);
   }
   /**
    * Follows searchNameFilter6, wrapped with the type tags. Without 原创, fewer than three non-原创
    * name tags give no combinations, and so no query.
    */
   private void searchNameTypeFilter6(SQLiteDatabase database,ArrayList<String> nameTagList,ArrayList<String> typeTagList)
   {
      if (nameTagList == null || nameTagList.size() <= 0
              || typeTagList == null || typeTagList.size() <= 0)
         return;

      ArrayList<String>  baseTagList = new ArrayList<String>(); //用于截取名称的条件
      boolean baseBox = false;
      for (int i = 0; i < nameTagList.size(); i++)
      {
         String markKey = nameTagList.get(i);   //name
         if (markKey.equals("原创"))
            baseBox = true;
         else
            baseTagList.add(markKey);
      }

      String notFilter1 = SqlLiketoNotLike(mstr_filter1);
      String notFilter2 = SqlLiketoNotLike(mstr_filter2);
      String notFilter3 = SqlLiketoNotLike(mstr_filter3);
      String notFilter4 = SqlLiketoNotLike(mstr_filter4);
      String notFilter5 = SqlLiketoNotLike(mstr_filter5);

      //全量组合
      ArrayList<ArrayList<String>>  extTagList = new ArrayList<ArrayList<String>>();
      if (baseBox)
      {
         createCombineTagsOnce(baseTagList, extTagList);
      }
      else
      {
         createCombineTagsTwice(baseTagList, extTagList);
      }
      mstr_filter6 = createFilterNameTypeComb(extTagList,typeTagList);
      if (mstr_filter6.length() <= 0)
         return ;

      // Here the last combination is removed after its query has run, not before. The tags were
      // already read, so both orders build the same remaining fragment.
      if (extTagList.size() > (baseBox ? 1 : 2))
      {
         ArrayList<String> tags = extTagList.get(extTagList.size() - 1);
         String mfilter6 = createNameTypeFilter(tags, typeTagList);
         String lastFilter6 = mfilter6;

         String searchSQL1 = "select * from writelist where (( " + lastFilter6 + ") and ( " + notFilter1 + "" +
                 ") and ( " + notFilter2 + "" +
                 ") and ( " + notFilter3 + "" +
                 ") and ( " + notFilter4 + "" +
                 ") and ( " + notFilter5 + "" +
                 ")) and ( " + mstr_filterWordNum +" ) limit 500 offset 0 ";

         searchBySQL(database, searchSQL1);
         extTagList.remove(extTagList.size() - 1);
      }
      String filterSQL = createFilterNameTypeComb(extTagList,typeTagList);
      if (filterSQL.length() <= 0)
         return ;
      String searchSQL = "select * from writelist where (( " + filterSQL + ") and ( " + notFilter1 + "" +
              ") and ( " + notFilter2 + "" +
              ") and ( " + notFilter3 + "" +
              ") and ( " + notFilter4 + "" +
              ") and ( " + notFilter5 +
              ")) and ( " + mstr_filterWordNum +" ) limit 500 offset 0 ";
      searchBySQL(database, searchSQL);
   }
   /**
    * Searches for the tag at index 0 of the name list alone (with its synonyms), excluding all six
    * earlier fragments. It is the loosest name stage.
    */
   private void searchNameOnlyFilter7(SQLiteDatabase database,ArrayList<String> nameTagList)
   {
      if (nameTagList == null || nameTagList.size() <= 0)
         return;

      String filter7 = nameTagList.get(0);
      ArrayList<String> extTagList = new ArrayList<String>();
      extTagList.add(filter7);

      String notFilter1 = SqlLiketoNotLike(mstr_filter1);
      String notFilter2 = SqlLiketoNotLike(mstr_filter2);
      String notFilter3 = SqlLiketoNotLike(mstr_filter3);
      String notFilter4 = SqlLiketoNotLike(mstr_filter4);
      String notFilter5 = SqlLiketoNotLike(mstr_filter5);
      String notFilter6 = SqlLiketoNotLike(mstr_filter6);
      String filterSQL = createFilterTag(extTagList);
      if (filterSQL.length() <= 0)
         return ;

      StringBuilder searchSQL = new StringBuilder();
      searchSQL.append( "select * from writelist where (( ").append(filterSQL)
              .append(") and ( ").append( notFilter1)
              .append(") and ( ").append( notFilter2)
              .append(") and ( ").append( notFilter3);
      // Fragments 4 to 6 can be "" if their stages returned early. Those are skipped here so that
      // no empty "and ( )" group is written into the query.
      if (notFilter4.length() > 0)
         searchSQL.append(") and ( ").append( notFilter4);
      if (notFilter5.length() > 0)
         searchSQL.append(") and ( ").append( notFilter5);
      if (notFilter6.length() > 0)
         searchSQL.append(") and ( ").append( notFilter6);
      searchSQL.append(")) and ( ").append( mstr_filterWordNum).append(" )")
               .append(" limit 500 offset 0 ");

      searchBySQL(database, searchSQL.toString());
   }

   /**
    * Returns " ( a ) or ( b ) ". In a, all name tags are required and all type tags must appear in
    * maintype. In b, type tags containing 年级, 册 or 单元 stay on maintype, while the other type tags
    * become extra name conditions. Example: name [A] with types [三年级, X] gives a = name~A,
    * maintype~三年级 and maintype~X, and b = name~A, name~X and maintype~三年级. When only one variant
    * is non-empty, it is returned alone. typeTagList must be non-null.
    */
   private String createNameTypeFilter(ArrayList<String> nameTagList,ArrayList<String> typeTagList)
   {
      String nameCondition = "";
      String filter1 = "";

      //类型简单区分
      String baseMaintypteType = createMaintypeFilter(typeTagList);
      String baseNameType = createFilterTag(nameTagList);
      if (baseNameType.length() <= 0)
         nameCondition = "";
      else
         if (baseMaintypteType.length() > 0)
            nameCondition = baseNameType + " and ( " + baseMaintypteType + " )";
         else
            nameCondition = baseNameType;

      //非年级、册、单元的类别词并入名称条件
      ArrayList<String> newNameTagList = new ArrayList<String>(nameTagList);
      ArrayList<String> newTypeTagList = new ArrayList<String>();
      // Each type tag goes to exactly one side: either it stays a maintype condition or it moves
      // into the name conditions for variant b.
      for (int i = 0;i < typeTagList.size();i++)
      {
         String newKey = typeTagList.get(i);
         if (newKey.contains("年级") || newKey.contains("册") || newKey.contains("单元"))
            newTypeTagList.add(newKey);
         else
            newNameTagList.add(newKey);
      }
      String mainTypeType = createMaintypeFilter(newTypeTagList);
      String mainNameType = createFilterTag(newNameTagList);
      if (mainNameType.length() <= 0)
         filter1 = "";
      else
         if (mainTypeType.length() > 0)
            filter1 = mainNameType + " and ( " + mainTypeType + " )";
         else
            filter1 = mainNameType;


      // Example: no name tags and types [X] give an empty variant a, while b becomes name~X. So a
      // type-only list can still produce a condition.
      if (filter1.length() <= 0 && nameCondition.length() <= 0)
         return nameCondition;
      else if (filter1.length() > 0 && nameCondition.length() <= 0)
         return filter1;
      else if (filter1.length() <= 0 && nameCondition.length() > 0)
         return nameCondition;

      nameCondition = " ( " + nameCondition + " ) or ( " + filter1 + " ) ";

      return nameCondition;
   }
   //单引号转义，避免拼接进SQL时破坏语句
   private String escapeSql(String value)
   {
      if (value == null)
         return null;
      // Example: a value of it's becomes it''s, so the quote stays inside the SQL string literal.
      return value.replace("'", "''");
   }
   private String createFilter1()
   {
      String filter1;
      // Names that start with the key followed by a hyphen. Example: "abc" becomes "name like
      // 'abc-%' ".
      filter1 = "name like " + "'" + escapeSql(mstr_Key) + "-%' ";
      return filter1;
   }
   private String createFilter2()
   {
      String filter2;
      // Prefix match. Example: "abc" becomes "name like 'abc%' ".
      filter2 = "name like " + "'" + escapeSql(mstr_Key) + "%' ";
      return filter2;
   }
   private String createFilter3()
   {
      String filter3;
      // Substring match. Example: "abc" becomes "name like '%abc%' ".
      filter3 = "name like " + "'%" + escapeSql(mstr_Key) + "%' ";
      return filter3;
   }
   /**
    * Builds an AND of one group per tag, where each group ORs the tag with its synonyms. Example:
    * [A, B] with synonyms of A = [A2] gives " (( name like '%A%'  or name like '%A2%' ) and ( name
    * like '%B%'  ) )". An empty or null list gives "".
    */
   private String createFilterTag(ArrayList<String> labelTags)
   {
      if (labelTags == null || labelTags.size() <= 0)
         return "";

      StringBuilder complexFilter = new StringBuilder();
      String onelabel = labelTags.get(0);
      complexFilter.append(" (( name like " + "'%" + escapeSql(onelabel) + "%' ");
      ArrayList<String> simTags = mmp_simTag.get(onelabel); //相关 同义词
      if (simTags != null && simTags.size() > 0)
      for (int i = 0;i < simTags.size();i++)
      {
         String temp = simTags.get(i);
         complexFilter.append(" or ").append( "name like '%").append(escapeSql(temp)).append("%'");
      }
      complexFilter.append(" )");      //优先匹配的语句 and ( name like '%制作%' )

      // Tags after the first each add an " and ( ... )" group. All groups sit inside the outer
      // parenthesis opened for the first tag.
      for (int i = 1;i < labelTags.size();i++)
      {
         String extlabelTags = labelTags.get(i);
         complexFilter.append( " and ( name like " + "'%" + escapeSql(extlabelTags) + "%' ");
         ArrayList<String> extsimTags = mmp_simTag.get(extlabelTags); //相关 同义词
         if (extsimTags != null && extsimTags.size() > 0)
         for (int j = 0;j < extsimTags.size();j++)
         {
            String temp = extsimTags.get(j);
            complexFilter.append(" or ").append( "name like '%").append(escapeSql(temp)).append("%'");
         }
         complexFilter.append(" )");
      }
      complexFilter.append( " )");

      return complexFilter.toString();
   }
   /**
    * Wraps each combination of name tags with the type tags through createNameTypeFilter and ORs
    * the results. Without type tags, it falls back to createFilterComb.
    */
   private String createFilterNameTypeComb(ArrayList<ArrayList<String>>  extTagList, ArrayList<String> typeTagList)
   {
      String result = "";
      if (extTagList == null || extTagList.size() <= 0)
         return result;
      if ( typeTagList == null || typeTagList.size() <= 0)
         return createFilterComb(extTagList);

      StringBuilder mstr_filter = new StringBuilder();
      for(int i = 0;i < extTagList.size();i++)
      {
         ArrayList<String> labels = extTagList.get(i);
         String baseMaintypteType = createNameTypeFilter(labels,typeTagList);
         if (baseMaintypteType.length() > 0)
         {
            if (i == 0)
               mstr_filter.append( " ( ").append( baseMaintypteType).append( " ) ");
            else
               mstr_filter.append( " or ( ").append( baseMaintypteType).append( " ) ");
         }
      }
      result = mstr_filter.toString();
      return result;
   }
   /**
    * ORs the createFilterTag fragments of the combinations. Example: [[B,C],[A,C]] gives " ( B and
    * C fragment )  or ( A and C fragment ) ". An empty input gives "".
    */
   private String createFilterComb(ArrayList<ArrayList<String>>  extTagList)
   {
      String result = "";
      if (extTagList == null || extTagList.size() <= 0)
         return result;

      StringBuilder mstr_filter = new StringBuilder();
      for(int i = 0;i < extTagList.size();i++)
      {
         ArrayList<String> labels = extTagList.get(i);
         String filter = createFilterTag(labels);
         if (filter.length() > 0)
         {
            if (i == 0)
               mstr_filter.append( " ( ").append( filter).append( " ) ");
            else
               mstr_filter.append( " or ( ").append( filter).append( " ) ");
         }
      }
      result = mstr_filter.toString();
      return result;
   }

   /**
    * Appends one list per tag, each leaving that tag out, and keeps the original order. Example:
    * [A, B, C] appends [B,C], [A,C], [A,B]. It does nothing for fewer than two tags, and it does
    * not clear extTagList.
    */
   private void createCombineTagsOnce(ArrayList<String>  baseTagList,ArrayList<ArrayList<String>>  extTagList)
   {
      if (baseTagList == null || baseTagList.size() <= 1 || extTagList == null)
         return; //要求外面已经判断
      for (int i = 0;i < baseTagList.size(); i++)
      {
         ArrayList<String>  labelTags = new ArrayList<String>();
         for (int j = 0;j < baseTagList.size(); j++)
         {
            if (i != j)
               labelTags.add(baseTagList.get(j));
         }
         extTagList.add(labelTags);
      }
   }
   /**
    * Appends one list per pair (i, j), leaving both i and j out. With n tags this gives n(n-1)/2
    * lists of n-2 tags each. Example: [A, B, C, D] gives [C,D], [B,D], [B,C], [A,D], [A,C], [A,B].
    * It does nothing for three or fewer tags.
    */
   private void createCombineTagsTwice(ArrayList<String>  baseTagList,ArrayList<ArrayList<String>>  extTagList)
   {
      if (baseTagList == null || baseTagList.size() <= 2 || extTagList == null)
         return; //要求外面已经判断

      for (int i = 0;i < baseTagList.size() - 1;i++)    //排列组合获取其它项
      {
         for (int j = i + 1;j < baseTagList.size();j++)
         {
            ArrayList<String> baseTags = new ArrayList<String>();
            for (int k = 0; k < baseTagList.size(); k++)  //获取 除这两项外其余的所有组合
            {
               if (k != i && k != j)
                  baseTags.add(baseTagList.get(k));
            }
            extTagList.add(baseTags);
         }
      }
   }
   /**
    * Builds an AND of maintype substring matches, or "" for an empty list. Example: [X, Y] gives "
    * ( maintype like '%X%'  and maintype like '%Y%' )". A null list throws.
    */
   private String createMaintypeFilter(ArrayList<String> MaintypeList)
   {
      String maintype = "";
      if (MaintypeList.size() > 0)
      {
         StringBuilder searchCondition = new StringBuilder();
         searchCondition.append( " ( maintype like " + "'%").append(escapeSql(MaintypeList.get(0))).append("%' ");
         for (int i = 1; i < MaintypeList.size();i++)
         {
            searchCondition.append( " and maintype like " + "'%").append(escapeSql(MaintypeList.get(i))).append("%' ");
         }
         searchCondition.append(")");
         maintype = searchCondition.toString();
      }
      return maintype;
   }
   /**
    * Negates a fragment by De Morgan's law. Example: "( name like '%a%' or name like '%b%' )"
    * becomes "( name  not like  '%a%' and name  not like  '%b%' )". null or "" gives "".
    */
   private String SqlLiketoNotLike(String oldfilter)
   {
      //like 改 not like
      String result ="";
      if (oldfilter == null || oldfilter.length() <= 0)
         return result;
      // Every occurrence of "like" is rewritten, including the one in "maintype like".
      result = oldfilter.replace("like"," not like ");
      //or 和 and 连接作对换
      boolean bingo = true;
      int beginPos = 0;
      // Each pass finds whichever of "or" or "and" comes first after beginPos, swaps it for the
      // other word, and moves beginPos past the inserted text. A connector that was just written
      // is never swapped back.
      while (bingo)
      {
         int orPos = result.indexOf("or",beginPos);
         int andPos = result.indexOf("and",beginPos);

         if (orPos >= 0 && (orPos < andPos || andPos < 0))
         {
            String head = result.substring(0,orPos);
            String tail = result.substring(orPos + 2);
            result = head + "and" + tail;
            beginPos = orPos + 2;
         }
         else if (andPos >= 0 && (andPos < orPos || orPos < 0))
         {
            String head = result.substring(0, andPos);
            String tail = result.substring(andPos + 3);
            result = head + "or" + tail;
            beginPos = andPos + 3;
         }
         else
            bingo = false;
      }
      return result;
   }

   /**
    * Appends one batch of rows after the rows already in the temporary list, and puts names
    * containing 原创 first within the batch.
    */
   private void LoadDataByCursor(Cursor cursor)
   {
      if (cursor == null)
         return;
      int defaultCount = mlst_searchResultTmp.size();    // 外面已同步
      int learnCount = defaultCount;
      if(cursor.moveToFirst())
      {
         do {
            Map<String, String> map = new HashMap<String, String>();
            String keyName =  cursor.getString(cursor.getColumnIndex("name"));
            map.put("name", cursor.getString(cursor.getColumnIndex("name")));  //名字 电脑数据库列表名称
            map.put("maintype",cursor.getString(cursor.getColumnIndex("maintype")));
            map.put("subtype",cursor.getString(cursor.getColumnIndex("subtype")));
            String wordnum = cursor.getString(cursor.getColumnIndex("wordnum"));
            // Example: a wordnum of "650" is stored as "字数：650", and a null becomes "字数：---".
            if (wordnum != null)
               map.put("wordnum","字数："+wordnum);
            else
               map.put("wordnum","字数："+"---");
            //可读为原名称 非电脑目录名称
            if (keyName.contains("原创"))
            {
               // Each 原创 row goes to the start of the batch, and learnCount moves up by one. Other
               // rows are inserted at learnCount, just after the 原创 block. Trace: plain X, 原创 Y,
               // plain Z give [Y, Z, X]. Both groups therefore end up in reverse arrival order.
               mlst_searchResultTmp.add(defaultCount,map);//原创始终到最前端
               learnCount +=1;//向后面自增
            }
            else
               mlst_searchResultTmp.add(learnCount,map);
         }
         while(cursor.moveToNext());
      }
   }
   //整合搜索出的标签 针对搜索关键字是按包含方式还是独立方式
   private void reformTagList(ArrayList<String> nameTagList,ArrayList<String> typeTagList)
   {
      // An empty key returns before the lists are cleared, so any entries the caller put in them
      // stay there.
      if (nameTagList == null || typeTagList == null || mstr_Key.length() <= 0)
         return;
      nameTagList.clear();
      typeTagList.clear();
      // Without a tag dictionary, the name tags are the first and last characters of the key.
      // Example: "abcd" gives [a, d], and a one-character key gives just that character.
      if (mlst_tagData == null || mlst_tagData.size() <= 0)
      {
         //无标签库时取首尾两字
         if (mstr_Key.length() == 1)
            nameTagList.add(mstr_Key);
         else {
            String firstWord = mstr_Key.substring(0, 1);
            String secondWord = mstr_Key.substring(mstr_Key.length() - 1, mstr_Key.length());
            nameTagList.add(firstWord);
            nameTagList.add(secondWord);
         }
         return;
      }
      //第一步 根据标签库 拆分标签
      initTypeTagSource();
      // Tags found in the key, kept longest first. Tags that are synonyms of a tag already
      // present, or contained in one, are not added.
      ArrayList<String> addedTags = new ArrayList<String>();   //已添加过的，避免相同字符增加 等等 等于等字

      String mstCheckKey = mstr_Key;
      // Example: a 25-character key keeps only the characters at positions 1 to 19 for matching.
      if (mstCheckKey.length() > MAX_KEY_LENGTH)
         mstCheckKey = mstCheckKey.substring(1, MAX_KEY_LENGTH);
      try {
         int maxTag = 0;
         for (int i = 0; i < mlst_tagData.size(); i++)
         {
            HashMap<String, Object> map = mlst_tagData.get(i);
            String useableTag = (String) map.get(KEY_TAG);
            useableTag = useableTag.trim();
            if (useableTag == null || useableTag.isEmpty())
               continue;
            // The dictionary is scanned in order. maxTag takes the length of the first tag that
            // matches, and is then reset to the length of any tag that is inserted ahead of a
            // shorter one.
            if (mstCheckKey.contains(useableTag))        //如果包含
            {
               if (maxTag <= 0)
               maxTag = useableTag.length();
               int insertedPos = 0;
               // The loop stops at the first shorter tag, so the list stays sorted by descending
               // length. insertedPos set to -1 means the new tag is a synonym of a tag already in
               // the list, or contained in one, so it is dropped.
               for (insertedPos = 0;insertedPos < addedTags.size();insertedPos++)
               {
                  String innertag = addedTags.get(insertedPos);
                  if (isSimTags(useableTag,innertag))
                  {
                     insertedPos = -1;
                     break;
                  }
                  if (useableTag.length() > innertag.length())
                  {
                     maxTag = useableTag.length();
                     break;
                  }
                  if (innertag.contains(useableTag))
                  {
                     insertedPos = -1;
                     break;
                  }
               }
               // The single character 的 is never kept as a tag.
               if (insertedPos >= 0 && !useableTag.equals("的"))
                  addedTags.add(insertedPos,useableTag); //按长度 从左到右逐个插入
            }
         }
         //List长词靠前 回头对List中包含的各标签进行名称序列排列,使得与整体关键词顺序一致
         removeSameContainTags(addedTags);//短词被长词包含的，删除排在后面重复包含的较短词
         //取字符串顺序
         int posOld = 0;
         for (int i = 0; i < addedTags.size(); i++) //保证当前插入的词在其前面所有词的后面
         {
            // Type tags move to typeTagList. The long tags and the first short tags move into
            // nameTagList in key order. Each consumed tag is removed from mstCheckKey, so only
            // uncovered text is left for the fallback below.
            String temptag = addedTags.get(i);
            if (isMainTypeKey(temptag))
            {
               typeTagList.add(temptag);
               mstCheckKey = mstCheckKey.replace(temptag,"");//再次更新待匹配mstr_Key 缺省在list中
            }
            else if (temptag.length() >= maxTag) //long name 尽快放入，不管怎么样最长的同义的词一定要放入
            {
               // A tag at least maxTag characters long is added even when five name tags are
               // already present, so the name list can grow beyond REG_NAMETAG_NUM.
               posOld = AddTagByKeyDePos(posOld, temptag, nameTagList);
               mstCheckKey = mstCheckKey.replace(temptag, "");
            }
            else if (nameTagList.size() < REG_NAMETAG_NUM)  //short name 如果list未满5个 则可以根据key中顺序放入
            {
               posOld = AddTagByKeyDePos(posOld, temptag, nameTagList);
               mstCheckKey = mstCheckKey.replace(temptag, "");
            }
            else  //list 已满 且牵强短词不应该包含其中
            {
               // The tags are sorted longest first, so once the list is full, every remaining tag
               // is shorter and is skipped.
               break;
            }
         }
         //key中还有剩余字符且list未满5个时，补入剩余部分的首尾字
         if (nameTagList.size() < REG_NAMETAG_NUM && mstCheckKey.length() > 0)
         {
            //去除" 的 "字
            String checkKey2 = mstCheckKey.replace("的", "");
            // Leftover text, with 的 removed, is turned into at most two more tags: its first
            // character and its last remaining character.
            checkKey2 = checkKey2.trim();
            if (checkKey2.length() == 1)
            {
               nameTagList.add(checkKey2);
               removeSameContainTags(nameTagList);
               return;
            }
            // Example: leftover "xyz" adds x. All x characters are then removed, which leaves
            // "yz", and z is added.
            String firstWord2 = checkKey2.substring(0, 1);
            nameTagList.add(firstWord2);                 //先放入第一个字
            checkKey2 = checkKey2.replace(firstWord2, "").trim();
            if (nameTagList.size() < REG_NAMETAG_NUM)
            {
               String secondWord2 = checkKey2.substring(checkKey2.length() - 1, checkKey2.length());
               if (!secondWord2.equals(firstWord2))
                  nameTagList.add(secondWord2);
            }
            removeSameContainTags(nameTagList);
         }
      }
      catch (Exception e){
         // Any exception ends the split early, but the lists keep the tags added before it. The
         // search then goes on with those tags.
         e.printStackTrace();
      }
   }
   //通过描述判断插入位置
  private int AddTagByKeyDePos(int posOld,String temptag,ArrayList<String> nameTagList)
   {
      // Inserts a name tag so that the list follows the tag's position in the key. Positions come
      // from indexOf, so the first occurrence counts. The return value is the new posOld, which
      // changes only for tags placed after 的.
      int finalPos = 0;

      int keyDePos = mstr_Key.indexOf("的");
      int startPos = mstr_Key.indexOf(temptag);

      if (keyDePos < 0)
      {         //不在“的”前面  和不含“的”的分开搞

         // Without 的, the new tag goes before the first listed tag that occurs later in the key.
         // Example: key "abcd", list [a, d] and new tag c give [a, c, d].
         for (int i = 0; i < nameTagList.size(); i++) //按照搜索顺序逐个插入
         {
            String listTag = nameTagList.get(i);
            int nTagPos = mstr_Key.indexOf(listTag);
            if (nTagPos > startPos) //大于则插入
               break;
            else   //否则到下一个
               finalPos += 1;
         }
         nameTagList.add(finalPos, temptag);
      }
      else        //第二种情况 “的”之前(不包括“的”） 在“的”之后
      {
         // A tag starting at or before 的 goes before the first listed tag that lies strictly
         // between it and 的. Otherwise it is appended after the scanned tags.
         if (startPos <= keyDePos)
         {
            for (int i = 0; i < nameTagList.size(); i++) //按照搜索顺序逐个插入
            {
               String listTag = nameTagList.get(i);
               int nTagPos = mstr_Key.indexOf(listTag);
               if (nTagPos > startPos && nTagPos < keyDePos) //大于则插入
                  break;
               else   //否则到下一个
                  finalPos += 1;
            }
            nameTagList.add(finalPos, temptag);
         }
         else
         {
            // A tag after 的 that starts further right than any earlier such tag is placed first.
            // Others go to index 1, or are appended to an empty list. So text after 的 comes first.
            if (startPos > posOld) //大于抵达点 放到最前
            {
               nameTagList.add(0, temptag);
               posOld = startPos;
            }
            else
            {
               if (nameTagList.size() > 0)
                  nameTagList.add(1, temptag);        //“的”之后其它组合
               else
                  nameTagList.add(temptag);           //第一字符
            }
         }
      }
      return posOld;
   }
   /**
    * Walks from the end of the list and removes any tag contained in an earlier tag. Example:
    * [abc, b, x] becomes [abc, x]. Exact duplicates are removed too, because a string contains
    * itself.
    */
   private void removeSameContainTags(ArrayList<String> addedTags)
   {
      for (int manger = addedTags.size() - 1;manger > 0;manger--) //循环总数大小减1
      {
         String MangerKey = addedTags.get(manger);
         for (int checkPos = (manger - 1);checkPos >= 0;checkPos--)
         {
            String innertag = addedTags.get(checkPos);
            if (innertag.contains(MangerKey)) //左含有的，删除右边的
            {
               // Removing the tag at position manger shifts only the elements after it, which were
               // already checked, so the downward scan stays correct.
               addedTags.remove(manger); //这种方式可能有些漂移。但不会对结果产生任何影响。
               break;
            }
         }
      }
   }

   /**
    * Checks in one direction only: true when addtag is listed among innertag's synonyms, not the
    * other way round.
    */
   private boolean isSimTags(String addtag, String innertag)
   {
      boolean result = false;
      ArrayList<String> simTags = mmp_simTag.get(innertag);
      if (simTags != null && simTags.size() > 0)
      {
         for (int k = 0; k < simTags.size();k++)
         {
            String temp = simTags.get(k);
            if (temp.equals(addtag))
            {
               result = true;      //有同义词，不再插入
               break;
            }
         }
      }
      return result;
   }

   private void initTypeTagSource()
   {
      // Reloads the four arrays from the app resources on every call, so isMainTypeKey sees the
      // current resource values.
      Resources res = content.getResources();
      grade_items = res.getStringArray(R.array.grade_items);
      unit_items = res.getStringArray(R.array.unit_items);
      class_items = res.getStringArray(R.array.class_items);
      search_items = res.getStringArray(R.array.search_items);
   }
   private boolean isMainTypeKey(String tag)
   {
      boolean backValue = false;
      // If grade_items is null, the method returns false at once. Then neither the other arrays
      // nor the fixed words below are checked.
      if (tag == null || grade_items == null)
         return backValue;

      for (int i = 0;i < grade_items.length;i++)
      {
         if (grade_items[i].equals(tag))
         {
            backValue = true;
            break;
         }
      }
      if (tag == null || unit_items == null)
         return backValue;

      for (int i = 0;i < unit_items.length;i++)
      {
         if (unit_items[i].equals(tag))
         {
            backValue = true;
            break;
         }
      }
      if (tag == null || class_items == null)
         return backValue;
      for (int i = 0;i < class_items.length;i++)
      {
         if (class_items[i].equals(tag))
         {
            backValue = true;
            break;
         }
      }
      if (tag == null || search_items == null)
         return backValue;
      for (int i = 0;i < search_items.length;i++)
      {
         if (search_items[i].equals(tag))
         {
            backValue = true;
            break;
         }
      }
      // These six fixed words count as type tags even when they are in none of the resource
      // arrays.
      if (tag.equals("素材")
             || tag.equals("中考")
             || tag.equals("高考")
             || tag.equals("小考满分")
             || tag.equals("中考满分")
             || tag.equals("高考满分"))
         backValue = true;

      return backValue;
   }

   /**
    * Runs one select, passes the rows to LoadDataByCursor and closes the cursor. An empty string
    * skips the query. Any exception is printed and ignored, so a failing stage adds no rows and
    * the search continues.
    */
   private void searchBySQL(SQLiteDatabase database,String searchSQL)
   {
      try {
         if (searchSQL.length() > 0) {
            Cursor cursor = database.rawQuery(searchSQL, null);
            if (cursor != null)
            {
               LoadDataByCursor(cursor);
               cursor.close();
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   /**
    * Searches with the name-tag fragment, ANDed with curSQL when that is non-empty. Without tags
    * it uses curSQL OR the same text with maintype changed to name. Example: "( maintype like
    * '%X%' )" becomes "( name like '%X%' ) or ( maintype like '%X%' )". If both are empty, no
    * query is made. curSQL must be non-null.
    */
   private void searchByFilter4(SQLiteDatabase database,ArrayList<String> labelTags,String curSQL)
   {
      boolean searchCon4 = false;
      mstr_filter4 = createFilterTag(labelTags);
      searchCon4 = mstr_filter4.length() > 0;

      String notFilter1 = SqlLiketoNotLike(mstr_filter1);
      String notFilter2 = SqlLiketoNotLike(mstr_filter2);
      String notFilter3 = SqlLiketoNotLike(mstr_filter3);
      StringBuilder searchSQL = new StringBuilder();
      if (searchCon4)
      {
         if (curSQL.length() <= 0)
         {
            String filetr4SQL = "select * from writelist where (( " + mstr_filter4 + ") and ( " + notFilter1 +
                    ") and ( " + notFilter2 + "" +
                    ") and ( " + notFilter3 +")) and ( " + mstr_filterWordNum +" )" + " limit 500 offset 0 ";
            searchSQL.append(filetr4SQL);
         }
         else
         {
            String filetr4SQL = mstr_filter4 + " and " + curSQL;
            String allSQL = "select * from writelist where (( " + filetr4SQL + ") and ( " + notFilter1 +
                    ") and ( " + notFilter2 + "" +
                    ") and ( " + notFilter3 +")) and ( " + mstr_filterWordNum +" )" + " limit 500 offset 0 ";
            searchSQL.append(allSQL);
         }
      }
      else
      {
         if (curSQL.length() > 0)
         {
            String db_maintype = curSQL.replace("maintype","name");
            String filetr4SQL = db_maintype + " or " + curSQL;
            String allSQL = "select * from writelist where (( " + filetr4SQL + ") and ( " + notFilter1 +
                    ") and ( " + notFilter2 + "" +
                    ") and ( " + notFilter3 +")) and ( " + mstr_filterWordNum +" )" + " limit 500 offset 0 ";
            searchSQL.append(allSQL);
         }
      }
      searchBySQL(database, searchSQL.toString());
   }
   /**
    * Leave-one-out combinations of the tags, ORed together and optionally ANDed with curSQL. Fewer
    * than two tags means no query.
    */
   private void searchByFilter5(SQLiteDatabase database,ArrayList<String> labelTags,String curSQL)
   {
      if (labelTags.size() <= 1)
         return;
      ArrayList<ArrayList<String>>  allTagList = new ArrayList<ArrayList<String>>();
      createCombineTagsOnce(labelTags, allTagList);
      mstr_filter5 = createFilterComb(allTagList);
      boolean searchCon5 =
              mstr_filter5.length() > 0;
      if (!searchCon5)
         return;
      String notFilter1 = SqlLiketoNotLike(mstr_filter1);
      String notFilter2 = SqlLiketoNotLike(mstr_filter2);
      String notFilter3 = SqlLiketoNotLike(mstr_filter3);
      String notFilter4 = SqlLiketoNotLike(mstr_filter4);

      StringBuilder searchSQL = new StringBuilder();
      if (curSQL.length() <= 0)
      {
         String condition5 = mstr_filter5;
         String filetr5SQL = "select * from writelist where (( " + condition5 + ") and ( " + notFilter1 +
                 ") and ( " + notFilter2 + "" +
                 ") and ( " + notFilter3 + "" +
                 ") and ( " + notFilter4 +")) and ( " + mstr_filterWordNum +" )" + " limit 500 offset 0 ";
         searchSQL.append(filetr5SQL);
      }
      else
      {
         String filetr5SQL = mstr_filter5 + " and " + curSQL;
         String allSQL = "select * from writelist where (( " + filetr5SQL + ") and ( " + notFilter1 +
                 ") and ( " + notFilter2 + "" +
                 ") and ( " + notFilter3 + "" +
                 ") and ( " + notFilter4 +")) and ( " + mstr_filterWordNum +" )" + " limit 500 offset 0 ";
         searchSQL.append(allSQL);
      }
      searchBySQL(database, searchSQL.toString());
   }
   /**
    * Leave-two-out combinations of the tags, ORed together and optionally ANDed with curSQL. Three
    * or fewer tags means no query.
    */
   private void searchByFilter6(SQLiteDatabase database,ArrayList<String> labelTags,String curSQL)
   {
      if (labelTags.size() <= 2)
         return;
      ArrayList<ArrayList<String>>  allTagList = new ArrayList<ArrayList<String>>();
      createCombineTagsTwice(labelTags, allTagList);
      mstr_filter6 = createFilterComb(allTagList);
      boolean searchCon6 =
              mstr_filter6.length() > 0;

      if (!searchCon6)
         return;
      String notFilter1 = SqlLiketoNotLike(mstr_filter1);
      String notFilter2 = SqlLiketoNotLike(mstr_filter2);
      String notFilter3 = SqlLiketoNotLike(mstr_filter3);
      String notFilter4 = SqlLiketoNotLike(mstr_filter4);
      String notFilter5 = SqlLiketoNotLike(mstr_filter5);
      StringBuilder searchSQL = new StringBuilder();
      if (curSQL.length() <= 0)
      {
         String condition6 = mstr_filter6;
         String filetr6SQL = "select * from writelist where (( " + condition6 + ") and ( " + notFilter1 +
                 ") and ( " + notFilter2 + "" +
                 ") and ( " + notFilter3 + "" +
                 ") and ( " + notFilter4 + "" +
                 ") and ( " + notFilter5 +")) and ( " + mstr_filterWordNum +" )" + " limit 500 offset 0 ";
         searchSQL.append(filetr6SQL);
      }
      else
      {
         String filetr6SQL = mstr_filter6 + " and " + curSQL;
         String allSQL = "select * from writelist where (( " + filetr6SQL + ") and ( " + notFilter1 +
                 ") and ( " + notFilter2 + "" +
                 ") and ( " + notFilter3 + "" +
                 ") and ( " + notFilter4 + "" +
                 ") and ( " + notFilter5 +")) and ( " + mstr_filterWordNum +" )" + " limit 500 offset 0 ";
         searchSQL.append(allSQL);
      }
      searchBySQL(database, searchSQL.toString());
   }

}
