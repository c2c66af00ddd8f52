/*
 * Turns the row-oriented roster table held in ProcessMain (rostertableT with its parallel
 * textClassTableT) into a flat stream of duty elements, each tied to a column date. go() reads the
 * first row as the date row, trims cells right of the last date column, flags cells and rows by
 * their time content, and strips trailing empty, memo and summary-time rows, keeping some of them
 * in ProcessMain fields. It then transposes the rows into per-date columns, packs runs of
 * non-empty cells into elements, repairs midnight times, moves one-item elements into code events,
 * strips aircraft and rank suffixes and merges elements that run over a day break. Finally it
 * checks the time order, derives colours from text classes and assigns its result lists to
 * ProcessMain statics. The instance lists start empty at construction and go() only appends to
 * them or removes from them.
 */
package com.raldatix.dutydroid.aims;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.tools.TimeTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * Holds the intermediate lists of one conversion run. The element lists are parallel and indexed
 * by element, and the code lists are parallel and indexed by code event.
 */
public class ProcessInterm {

    /**
     * Prefix passed with every phase, log, warning and error message this class emits.
     */
    public static final String LOG_TAG = "INTERM";
    /**
     * Static, so one value is shared by all instances; go() points it at the first row of
     * ProcessMain.rostertableT before that row is removed from the table.
     */
    static ArrayList<String> alDateRow = new ArrayList<>();
    /**
     * Date of each element, taken from the column the element was read from; kept the same length
     * as alElements and alTextClasses by removing from all three together.
     */
    ArrayList<Long> alDate          = new ArrayList<>();
    /**
     * Aircraft suffix per element, or an empty string; filled with one entry per element in the
     * aircraft and rank pass and later shortened in step with alElements when elements merge.
     */
    ArrayList<String> alAC          = new ArrayList<>();
    /**
     * Rank suffix per element, or an empty string; built and shortened the same way as alAC.
     */
    ArrayList<String> alRANK        = new ArrayList<>();
    /**
     * Comma-joined colour string per element, built after all merges so it lines up with the final
     * alElements.
     */
    ArrayList<String> alColour      = new ArrayList<>();
    /**
     * Each element is a run of consecutive non-empty trimmed cells from one date column, top to
     * bottom.
     */
    ArrayList<ArrayList<String>> alElements         = new ArrayList<>();
    /**
     * Text class of each cell, index for index with the strings of the matching alElements entry.
     */
    ArrayList<ArrayList<Integer>> alTextClasses     = new ArrayList<>();

    /**
     * Plan-time date of each code event, i.e. each one-item element moved out of the element
     * stream.
     */
    ArrayList<Long> alCodeDate      = new ArrayList<>();
    /**
     * Start of each code event converted to the local timezone of the base or of the element's
     * airport, never earlier than the last time seen before it.
     */
    ArrayList<Long> alCodeDateLcl   = new ArrayList<>();
    /**
     * The single string of each code event.
     */
    ArrayList<String> alCodeElements= new ArrayList<>();
    /**
     * Text class of each code event's only cell; used for alCodeColour.
     */
    ArrayList<Integer> alCodeTextClasses= new ArrayList<>();
    /**
     * Colour string per code event, at most one colour since each event has only one cell.
     */
    ArrayList<String> alCodeColour  = new ArrayList<>();
    Context ctx;
    ProcessTools myProcessTools;
    TimeTools myTimeTools;
    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;

    /**
     * Creates the process and time helpers from the given context and opens the shared preferences
     * file named by Activity_Main.PREFS_FILE in private mode.
     */
    public ProcessInterm(Context ctx) {
        this.ctx = ctx;
        this.myProcessTools = new ProcessTools(this.ctx);
        this.myTimeTools = new TimeTools(this.ctx);
        this.savedData = this.ctx.getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
        this.sp_editor = savedData.edit();
    }

    /**
     * Runs the whole conversion in a fixed order; each later pass relies on the parallel lists
     * having been trimmed and kept aligned by the earlier ones. Throws ProcessException through
     * SetErr when the date row is missing, a memo row cannot be reached or rows are shorter than
     * the date row.
     */
    void go() throws ProcessMain.ProcessException {

        setPhase("starting..");

        myProcessTools = new ProcessTools(ctx);
        // Ends as the index of the last date column, not a count, e.g. seven dates in columns 0 to
        // 6 give 6; it stays -1 if the first cell is not a date.
        int dateColumnsCount = -1;

        //  get duty matrix width
        if (ProcessTools.isDateRow(alDateRow=ProcessMain.rostertableT.get(0))){
            // Holds the raw cell text; the parsed long goes to ProcessMain.alColumnDates, whose
            // index later equals the column index of the transposed table.
            String msDate="";
            setPhase("extracting column dates..");
            // Both tables lose their first row together so that row i of rostertableT still
            // matches row i of textClassTableT.
            ProcessMain.rostertableT.remove(0); // deleting date row = first row from first rostertable
            ProcessMain.textClassTableT.remove(0); // deleting date row = first row from first textclass table
            // Only the leading run of date cells counts; the first non-date cell ends the scan, so
            // dates after a gap are ignored.
            for (int i =0; i< alDateRow.size(); i++){
                msDate = alDateRow.get(i);

                if (ProcessTools.isDate(msDate)) {
                    Long lDate = ProcessTools.getDate(msDate);
                    ProcessMain.alColumnDates.add(lDate);
                    dateColumnsCount = i;

                } else {
                    break;
                }
            }
        } else{
            // SetErr always throws, so none of the later passes run without a date row.
            SetErr("Missing date row on top of duty table!");
        }

        // cut the columns right of the date columns and remember rows with a time header (Block, Duty, Rest, Credit)
        ArrayList<String> alTimeCols = new ArrayList<>(Arrays.asList("block","duty","rest","credit"));
        // Rows whose trimmed-off cells held one of the header words, compared in lower case; a row
        // is added once per matching cell, and only contains() is used on the list later.
        ArrayList<Integer> iTimeLines = new ArrayList<>();
        for (int iRow=0; iRow< ProcessMain.rostertableT.size();iRow++){
            ArrayList<String> alRowT= ProcessMain.rostertableT.get(iRow);
            // Pops cells off the end until the row has dateColumnsCount + 1 cells, e.g. with dates
            // in columns 0 to 6 a nine-cell row loses cells 8 and 7. Only rostertableT rows are
            // cut here, not textClassTableT rows.
            while((alRowT.size()-1)>dateColumnsCount){
                String msLastCol = alRowT.get(alRowT.size()-1);
                if(!msLastCol.isEmpty() && alTimeCols.contains(msLastCol.toLowerCase())){
                    iTimeLines.add(iRow);
                }
                alRowT.remove(alRowT.size()-1);
            }
        }

        setPhase("building time matrix..");
        // The lists below each get one entry per row of rostertableT, in row order, and must be
        // shortened together.
        ArrayList<Boolean> bEmptyRow       = new ArrayList<>(); // True if empty row
        ArrayList<Boolean> bEmptyMultiRow  = new ArrayList<>(); // True if memo row
        ArrayList<Boolean> bTimeRow        = new ArrayList<>(); // True if only decreasing summary times
        ArrayList<Boolean> bDeletableRow   = new ArrayList<>(); // True if no other tokens and no plain times
        ArrayList<Boolean> bFounTimeCol    = new ArrayList<>(); // found time column blocktime/dutytime/rest/credit
        ArrayList<Long> iLastTimeAtCol = new ArrayList<>(); // holds the last found time for each column to fill time rows
        // Per row, one flag per cell: _ empty, o other text, t plain time, and for summary times
        // T, = or # by comparison with the last time seen in the same column.
        ArrayList<ArrayList<String>> alRowsColTimeFlags     = new ArrayList<>(); // time flags of each cell per row

        for (int iRow = 0 ; iRow< ProcessMain.rostertableT.size(); iRow++){

            // get row to identify time rows (e.g. Block, Duty, Rest, Credit)
            ArrayList<String> alRowT = ProcessMain.rostertableT.get(iRow);
            // replace values by flags
            ArrayList<String> alColTimeFlag = new ArrayList<>(); // (o)ther (t)ime _empty, summary times: (T) greater, (=) equal, (#) lower
            // The flag list is added before it is filled, so the row and its flags share an index
            // even though cells are appended below.
            alRowsColTimeFlags.add(alColTimeFlag);

            // Rows are read top to bottom, so iLastTimeAtCol always holds the time from the
            // nearest row above in this column.
            for(int iCol = 0; iCol< alRowT.size(); iCol++){
                String msCol = alRowT.get(iCol);
                // A per-column last-time slot is created the first time its column is read.
                if(iLastTimeAtCol.size()<=iCol)iLastTimeAtCol.add(0L);

                // Empty cells are checked first, so a blank cell never counts as text or time.
                if(ProcessTools.isEmptyString(msCol)){
                    // empty string
                    alColTimeFlag.add("_");

                } else if(ProcessTools.isTime(msCol) || ProcessTools.isSummaryTime(msCol)){
                    // time: HH:MM
                    Long lTime = ProcessTools.convertTimeString(msCol, 0L);
                    // A plain time keeps t; only summary times get a comparison flag.
                    String msColFlag = "t";
                    // A summary time is compared with the last time in this column, plain or
                    // summary; e.g. a plain 08:00 followed by a summary 06:30 gives #, and a
                    // summary 09:15 gives T.
                    if(ProcessTools.isSummaryTime(msCol)){
                        // summary time
                        Long lTimeLast = iLastTimeAtCol.get(iCol);
                        if(lTime.equals(lTimeLast)){
                            // equals last time
                            msColFlag = "=";
                        } else if(lTime<lTimeLast){
                            // lower then last time
                            msColFlag = "#";
                        } else {
                            // greater then last time
                            msColFlag = "T";
                        }

                    }
                    // Every time cell, plain or summary, becomes the new reference for the next
                    // row's comparison in this column.
                    alColTimeFlag.add(msColFlag);
                    iLastTimeAtCol.set(iCol,lTime);

                } else {
                    alColTimeFlag.add("o");
                }
            }

            // Each row flag below is derived from this row's cell flags only; o means other text
            // and t means a plain time.
            Boolean bIsEmpty = false;
            Boolean bHasOther = alColTimeFlag.contains("o");
            Boolean bHasTime = alColTimeFlag.contains("t");
            Boolean bHasWrong= alColTimeFlag.contains("#");
            // A time row holds only summary or empty cells and at least one summary time lower
            // than the one above it, e.g. flags _ # = qualifies while _ T = does not.
            Boolean bIsTimeRow = !bHasOther && !bHasTime && bHasWrong;
            bTimeRow.add(bIsTimeRow);

            // Deletable means no text and no plain time; an all-empty row and a row of summary
            // times both pass.
            bIsTimeRow = !bHasOther && !bHasTime;
            bDeletableRow.add(bIsTimeRow);

            bIsEmpty = ProcessTools.bIsEmptyRow(alRowT);
            bEmptyRow.add(bIsEmpty);

            bIsEmpty = ProcessTools.bIsMemoRow(alRowT);
            bEmptyMultiRow.add(bIsEmpty);

            // True when this row's trimmed cells held a block, duty, rest or credit header.
            Boolean bFoundTimeCol = iTimeLines.contains(iRow);  // found Time Col: block, duty, rest, credit
            bFounTimeCol.add(bFoundTimeCol);
        }

        // find the last non empty row
        int iNONEmptyRow = bEmptyRow.lastIndexOf(false);
        // Remove trailing empty rows
        while(ProcessMain.rostertableT.size()-1 > iNONEmptyRow){
            // Each trailing empty row is removed from the table and from every per-row flag list
            // so all of them stay index-aligned; if every row is empty the first non-empty index
            // is -1 and all rows go.
            int iDeleteRow = ProcessMain.rostertableT.size()-1;

            ProcessMain.rostertableT.remove(iDeleteRow);
            bEmptyRow.      remove(iDeleteRow);
            bEmptyMultiRow. remove(iDeleteRow);
            alRowsColTimeFlags.       remove(iDeleteRow);
            bTimeRow.       remove(iDeleteRow);
            bFounTimeCol.   remove(iDeleteRow);
            bDeletableRow.  remove(iDeleteRow);
        }
        // An empty table only warns; the passes below loop zero times on it.
        if (ProcessMain.rostertableT.size()<1){
            // notify if rosterMatrix is empty
            addWarning("loaded schedule is empty!\nPlease check selected schedule period.");
        }

        // Only the last four rows are examined for summary time rows.
        final int maxRollBackRows = 4;
        int iAddDeleteLines = 0;
        int iLonelyTimeRows2Del2 = 0;
        // The lonely-row search needs all four rows to exist, so smaller tables skip it and
        // iLonelyTimeRows2Del2 stays 0.
        if(ProcessMain.rostertableT.size() >= maxRollBackRows ){

            // Per column state: 0 means nothing found yet, a positive value is the row of the
            // summary time found, and -1 means other content stopped the search.
            ArrayList<Integer> iCanLonelyDelete = new ArrayList<>();   // row of the summary time found for each column
            ArrayList<Boolean> bCheckLonelyDelete = new ArrayList<>(); // mark if cell should be checked for lonelyDelete

            // 9999 means no problem row has been found; it fails the range check after the search.
            int iFirstLonelyIsPotential = 9999;
            // iYrs 1 walks the bottom row, 4 the fourth row from the bottom, so rows are read
            // upward.
            for (int iYrs=1;iYrs<=maxRollBackRows;iYrs++){
                int iActRow = ProcessMain.rostertableT.size() -iYrs;
                ArrayList<String>   alCurRowCol = alRowsColTimeFlags.get(iActRow);

                // The state lists get the width of the bottom row and are extended when a row
                // higher up is wider, so every column read has a slot.
                if(iYrs==1){
                    for(int col=0;col<alCurRowCol.size();col++  ){
                        iCanLonelyDelete.add(0);
                        bCheckLonelyDelete.add(false);
                    }
                } else if(alCurRowCol.size()>iCanLonelyDelete.size()) {
                    for(int col=iCanLonelyDelete.size();col<alCurRowCol.size();col++  ){
                        iCanLonelyDelete.add(0);
                        bCheckLonelyDelete.add(false);
                    }
                }

                // Per column walk, bottom row upward: a summary flag records its row, an empty
                // cell above a recorded summary sets the check flag, and any text or plain time
                // stops the column at -1. E.g. flags T at the bottom row and _ above it give the
                // bottom row index with check true; a further = above that moves the row up and
                // clears the check.
                for (int col=0;col<alCurRowCol.size();col++){

                    String msCurCol = alCurRowCol.get(col);
                    int iColDeletable = iCanLonelyDelete.get(col);
                    Boolean bCheck = bCheckLonelyDelete.get(col);

                    // matches() needs the whole string, so these tests are exact comparisons with
                    // the one-character flags.
                    boolean bIsSummaryFlag = msCurCol.matches("T") || msCurCol.matches("=") || msCurCol.matches("#");
                    // A summary row is already recorded for this column.
                    if(iColDeletable>0){

                        if (bIsSummaryFlag) {
                            // reached potential problem line!
                            iColDeletable = iActRow;
                            // A summary cell directly above replaces the recorded row, so the
                            // column is only flagged again if an empty cell lies above this new
                            // row.
                            bCheck = false;

                        } else if (msCurCol.matches("_")) {
                            // empty cell ..mark for check
                            bCheck = true;

                        }  else {
                            // break value
                            iColDeletable = -1;
                            // Text or a plain time ends the search for this column.
                            bCheck = false;
                        }
                    } else if(iColDeletable>=0) {

                        // Nothing recorded yet: a summary cell starts tracking, an empty cell
                        // keeps waiting and other content stops the column.
                        if (bIsSummaryFlag) {
                            iColDeletable = iActRow;
                        } else if (msCurCol.matches("_")) {
                            iColDeletable = 0;
                        } else {
                            iColDeletable = -1;
                        }
                    }

                    // store results
                    iCanLonelyDelete.set(col,iColDeletable);
                    // A column that reached -1 keeps it, since neither branch above changes a
                    // negative value.
                    bCheckLonelyDelete.set(col, bCheck);
                }

            }

            // process findings and track if relevant!
            for(int col=0;col<iCanLonelyDelete.size();col++){
                // Among columns with the check flag set, the smallest recorded row wins, i.e. the
                // highest problem row in the window.
                int iCurCanDel = iCanLonelyDelete.get(col);
                Boolean bCurCheck= bCheckLonelyDelete.get(col);

                // Only checked columns with a recorded row count, e.g. flagged rows 18 and 17 give
                // 17.
                if(bCurCheck && iCurCanDel >0 && iCurCanDel<iFirstLonelyIsPotential){
                    // found problem row!
                    iFirstLonelyIsPotential = iCurCanDel;
                }
            }

            // Rejects the 9999 sentinel and also a row index of 0.
            if(iFirstLonelyIsPotential>0 && iFirstLonelyIsPotential<ProcessMain.rostertableT.size()){
                Boolean bIsDeletableRow = bDeletableRow.get(iFirstLonelyIsPotential);
                // The problem row is only used if it holds no text and no plain time.
                if(bIsDeletableRow) {
                    // Number of rows from the problem row to the end, e.g. row 17 in a 20-row
                    // table gives 3.
                    iLonelyTimeRows2Del2  = ProcessMain.rostertableT.size()-iFirstLonelyIsPotential;
                    ProcessRosterLog("found row " +iFirstLonelyIsPotential+" as lonely time row! iLonelyTimeRows2Del: "+iLonelyTimeRows2Del2);
                }
            } else {
                // Also reached when no column was checked; a found row that is not deletable logs
                // nothing.
                ProcessRosterLog("no lonely time row identified.");
            }
        }

        // count deletable rows from the end
        int iPrevCount = 0;
        // Counts from the bottom row upward over at most four rows, or fewer in a short table.
        int iMaxCount = Math.min(maxRollBackRows, ProcessMain.rostertableT.size());
        for ( int iCount = 1; iCount<=iMaxCount;iCount++){
            int iAskRow = ProcessMain.rostertableT.size()-iCount;
            Boolean bCurDeletable = bDeletableRow.get(iAskRow);
            Boolean bCurEmpty = bEmptyRow.get(iAskRow);

            Boolean bCurMultiEmpty = bEmptyMultiRow.get(iAskRow);
            Boolean bCurFoundTimeCol = bFounTimeCol.get(iAskRow);
            // An empty or memo row above counted rows marks every row below it for deletion, e.g.
            // a memo row at count 3 gives 2.
            if( (bCurEmpty||bCurMultiEmpty) && iPrevCount>iAddDeleteLines){
                // this is memo or empty row, the rows below must be deleted
                iAddDeleteLines = iPrevCount;

            }
            // The first row holding text or a plain time ends the count, so only a contiguous
            // block at the bottom is deleted.
            if(!bCurDeletable){
                // stop searching!
                break;
            }
            // A header-marked row or a row with a lower summary time extends the deletion up to
            // and including itself, e.g. four bottom rows Block, Duty, Rest and Credit give 4.
            if(bCurFoundTimeCol || bTimeRow.get(iAskRow) ){
                // this is found timeheader row or wrong time line => should be also deleted
                iAddDeleteLines = iCount;
            }

            // Logged only for rows found by header word alone, not by a lower summary time.
            if(bCurFoundTimeCol && !bTimeRow.get(iAskRow)){
                ProcessRosterLog("### Found row2delete by key: "+ProcessMain.rostertableT.get(ProcessMain.rostertableT.size()-iCount).toString());
            }
            // Remembers how far the count got, so a memo or empty row met later can claim the rows
            // below it.
            iPrevCount = iCount;

        }
        // The larger of the two counts decides how many bottom rows are removed.
        if (iLonelyTimeRows2Del2>iAddDeleteLines){
            ProcessRosterLog("found more lonely time rows to delete than normal matrix time break method!");
            iAddDeleteLines = iLonelyTimeRows2Del2;
        }

        // delete Block/Duty/Rest/Credit and multiline memo rows
        setPhase("clearing trailing time rows..");
        // Guards the loop below, which reads the last empty-row flag.
        if( ProcessMain.rostertableT.size()>0 ){
            if(iAddDeleteLines>0){
                ProcessRosterLog("deleting "+iAddDeleteLines+" summary time rows (e.g. Block, Duty, Rest, Credit):");
            }

            // Index of the first row to delete; rows from here to the end go.
            int iLastMainArrayRow = ProcessMain.rostertableT.size()-iAddDeleteLines;
            Boolean bIsMemoRow = false;
            // Index of the last memo row anywhere in the table; it only triggers deletion once it
            // becomes the last row.
            int iMemoLine       = bEmptyMultiRow.lastIndexOf(true);
            if((ProcessMain.rostertableT.size()-1)==iMemoLine){
                bIsMemoRow = true;
            }
            Boolean bIsEmptyRow = false;
            // A trailing empty row keeps the loop going even past the counted rows.
            bIsEmptyRow = bEmptyRow.get(bEmptyRow.size()-1);

            // Deletes from the bottom while rows remain beyond the counted limit or the last row
            // is empty or a memo row, so it may remove more rows than counted.
            while(ProcessMain.rostertableT.size()>iLastMainArrayRow || bIsEmptyRow || bIsMemoRow){ // delete block and empty lines
                // delete this line empty or not
                int iDeleteRow = ProcessMain.rostertableT.size()-1;
                // Holds the row being removed so it can be logged and possibly kept.
                ArrayList<String> alDeltableRow=ProcessMain.rostertableT.get(iDeleteRow);
                if(ProcessTools.bIsMemoRow(alDeltableRow)){
                    ProcessRosterLog("memo row "+(iDeleteRow)+": "+ alDeltableRow.toString());
                } else {
                    ProcessRosterLog("deleting row "+(iDeleteRow)+": "+ alDeltableRow.toString());
                }

                // Distance of the current last row from the limit: with three summary rows the
                // bottom row goes to alRestTimeRow, the next to alDutyTimeRow and the top to
                // alBlockTimeRow. With four rows the bottom one falls to default.
                switch(ProcessMain.rostertableT.size()-iLastMainArrayRow){
                    case 3:{
                        ProcessMain.alRestTimeRow  = alDeltableRow;
                        break;
                    }
                    case 2:{
                        ProcessMain.alDutyTimeRow  = alDeltableRow;
                        break;
                    }
                    case 1:{
                        ProcessMain.alBlockTimeRow = alDeltableRow;
                        break;
                    }
                    // Rows at or above the limit, or a fourth summary row, are only kept when they
                    // are the memo row.
                    default:{
                        if(bIsMemoRow){
                            ProcessMain.alMemoRow = alDeltableRow;
                        }
                        break;
                    }
                }

                // Only the two flag lists read by the loop condition are shortened; the other
                // per-row flag lists are not read after this point.
                ProcessMain.rostertableT.remove(iDeleteRow); // delete row
                bEmptyRow.remove(iDeleteRow);
                bEmptyMultiRow.remove(iDeleteRow);

                // Memo only when the new last row is the recorded memo row; -1 means none was
                // recorded.
                if(iMemoLine>=0 && (ProcessMain.rostertableT.size()-1)==iMemoLine){
                    bIsMemoRow = true;
                } else {
                    bIsMemoRow = false;
                }
                // Once the table is empty the loop ends on the first condition alone.
                if(bEmptyRow.size()> 0) {
                    bIsEmptyRow = bEmptyRow.get(bEmptyRow.size()-1);
                } else {
                    bIsEmptyRow = false;
                }
            }

            // if MemoRow expected and was not reach until now => sync problem!
            if(iMemoLine>1 && ProcessMain.rostertableT.size() > iMemoLine){
                // The recorded memo row is still in the table, so deletion stopped before reaching
                // it.
                SetErr("failed to extract memo row; iMemoRow: "+iMemoLine+", iRows: "+(ProcessMain.rostertableT.size()-1));
            }
        }
        // Row length is compared with the date row: a row with no more cells than dateColumnsCount
        // is short by at least one cell.
        int iProob = -1;
        for (ArrayList<String>row: ProcessMain.rostertableT) {
            // Each short row overwrites the value, so the last short row decides; one with a
            // single cell gives 0 and raises no error.
            if (row.size() <= dateColumnsCount){
                iProob = row.size()-1;
            }
        }
        // e.g. dates in columns 0 to 6 and a later row of five cells give 4 and throw.
        if (iProob>0){
            SetErr("found improper duty columns disparity!");
        }
        // transpose rows into columns
        for (int i=0; i < ProcessMain.rostertableT.size(); i++){
            // Style rows are read by the same index, so textClassTableT row i must still match
            // rostertableT row i.
            ArrayList<String> alThisRow= ProcessMain.rostertableT.get(i);
            ArrayList<Integer> alThisRowStyle = ProcessMain.textClassTableT.get(i);
            for (int ii=0; ii < alThisRow.size(); ii++){
                String msAppend = alThisRow.get(ii);
                int iAppStyle = alThisRowStyle.get(ii);
                // A column list exists once an earlier row reached this width; otherwise a new
                // one-cell column is created at index ii, which equals the current size since ii
                // grows by one.
                if (ProcessMain.rostertable.size() > ii){
                    ProcessMain.rostertable.get(ii).add(msAppend);
                    ProcessMain.textClassTable.get(ii).add(iAppStyle);
                } else{
                    // column to add new alColXt
                    ArrayList<String> alColXt = new ArrayList<>();
                    alColXt.add(msAppend);
                    ProcessMain.rostertable.add(alColXt);
                    // column to add new textclass
                    ArrayList<Integer> alColXtClass = new ArrayList<>();
                    alColXtClass.add(iAppStyle);
                    ProcessMain.textClassTable.add(alColXtClass);
                }
            }
        }

        // Builds the element stream column by column, top to bottom, which gives the element order
        // all later passes rely on.
        setPhase("generating duty stream..");
        // go over every cell and pack consecutive non empty cells into elements
        for(int iColumn=0; iColumn<ProcessMain.rostertable.size();iColumn++){

            ArrayList<String> alColX = ProcessMain.rostertable.get(iColumn);
            ArrayList<Integer> alColXClass = ProcessMain.textClassTable.get(iColumn);

            // A column without a matching entry in alColumnDates throws here; it is logged and
            // that column yields no elements.
            try{
                // Every element cut from this column gets this date.
                Long msDate = ProcessMain.alColumnDates.get(iColumn);

                ArrayList<String> alDutyElement = new ArrayList<>();
                ArrayList<Integer> alDutyElementClass = new ArrayList<>();

                for (int iRow=0; iRow<alColX.size();iRow++){

                    // Cells are trimmed, so whitespace-only cells count as empty.
                    String msCell= alColX.get(iRow).trim();
                    int intCellClass = alColXClass.get(iRow);

                    boolean bEmptyCell = msCell.isEmpty() ||msCell.matches("\\s+");
                    // The last cell closes the current element even when it is not empty.
                    boolean bIsLastRow = iRow>=(alColX.size()-1);

                    if (!bEmptyCell){
                        alDutyElement.add(msCell);
                        alDutyElementClass.add(intCellClass);
                    }

                    // e.g. cells FRA, 08:00, empty, 10:00 give the elements FRA 08:00 and 10:00;
                    // runs of empty cells create nothing because the element must be non-empty.
                    boolean bTakeElement = bEmptyCell||bIsLastRow;
                    boolean bLnEleNotEmpty = !alDutyElement.isEmpty();
                    // cell is empty || last cell of column
                    if(bTakeElement && bLnEleNotEmpty ){
                        // All three lists get one entry at once, keeping element, classes and date
                        // aligned.
                        alElements.add(alDutyElement);
                        alTextClasses.add(alDutyElementClass);
                        alDate.add(msDate);
                        // New lists are needed because the finished ones now belong to alElements.
                        alDutyElement = new ArrayList<>();
                        alDutyElementClass = new ArrayList<>();
                    }
                }
            } catch (Exception e) {
                ProcessRosterLog("Error extracting Dutytime: " +e.toString());
            }
        }

        // Post processing: day discontinuities
        for (int i=0; i< alElements.size();i++){
            // Rows are changed in place, so later passes see the repaired values.
            ArrayList<String> alDutyRow = alElements.get(i);
            ArrayList<Integer> alDutyRowClass = alTextClasses.get(i);

            boolean bIsFirstEElement = i==0;
            boolean bIsLastEElement = i>=(alElements.size()-1);
            // The element is the first of a later date than the element before it.
            boolean bIsBegDayDiscontinu = !bIsFirstEElement && alDate.get(i-1) < alDate.get(i);
            // The element is followed by an element of a later date, i.e. it is the last one of
            // its date.
            boolean bIsEndDayDiscontinu = !bIsLastEElement && alDate.get(i) < alDate.get(i+1);

            //AirportAppendices
            if(bIsBegDayDiscontinu){
                // identify airport appendices
                String msFirstElement = alDutyRow.get(0);
                // Stays empty unless the first item is a single marker and another item follows.
                String msSecondElement = "";
                // A lone marker *, # or @ before an airport is dropped; the airport is then
                // prefixed with the marker unless it already carries one, e.g. * FRA becomes *FRA.
                if (msFirstElement.matches("[*#@]") && alDutyRow.size()>1){
                    msSecondElement = alDutyRow.get(1);
                    // Uses the instance helper, unlike the static ProcessTools checks around it.
                    if(myProcessTools.isAirport(msSecondElement)){
                        // second element is Airport
                        alDutyRow.remove(0); // delete first Element too!
                        // The class list loses its first entry too, so classes stay index-aligned
                        // with items.
                        alDutyRowClass.remove(0);
                        // e.g. a second item *FRA is kept as it is, while FRA becomes *FRA.
                        if(!msSecondElement.matches("[*#@]\\w+")){
                            // second element is not chars appendix only => merge
                            alDutyRow.set(0,(msFirstElement+msSecondElement));
                        }
                    }

                }

                // identify wrong 24:00 start time
                for(int ii=0; ii< alDutyRow.size();ii++){
                    // Only the first time of the element is looked at; a day-starting duty reading
                    // 24:00 is moved to 00:00 of this date.
                    String msDutyElementItem = alDutyRow.get(ii);
                    if(ProcessTools.isTime(msDutyElementItem)){
                        // repair 24:00 wrong starting times
                        if (alDutyRow.get(ii).equals("24:00")) {
                            ProcessRosterLog("fixing wrong starting time 24:00 => 00:00 ("+
                                    TimeTools.s_Long2ShortDate(alDate.get(i), TimeZone.getTimeZone("utc"))
                                    +" "+alDutyRow.toString()+")");
                            // Replaced by string, so the element keeps its length and class
                            // alignment.
                            alDutyRow.set(ii, "00:00");
                        }
                        // only take first time element!
                        break;
                    }
                }
            } else if(bIsEndDayDiscontinu){
                // identify wrong 00:00 end time
                for(int ii=alDutyRow.size()-1,iEndTime=-1; ii>=0;ii--){
                    // Scanning from the end, the first 00:00 met is remembered and set to 24:00
                    // once an earlier time item is found, e.g. FRA 22:00 MUC 00:00 ends with
                    // 24:00.
                    String msDutyElementItem = alDutyRow.get(ii);
                    if(ProcessTools.isTime(msDutyElementItem)){
                        // Only the first 00:00 from the end is recorded; later matches are ignored
                        // once iEndTime is set.
                        if(alDutyRow.get(ii).equals("00:00") && iEndTime<0) {
                            iEndTime = ii;
                        } else if (iEndTime>0){
                            // repair 00:00 wrong ending times
                            ProcessRosterLog("fixing wrong ending time 00:00 => 24:00 ("+
                                    TimeTools.s_Long2ShortDate(alDate.get(i), TimeZone.getTimeZone("utc"))
                                    +" "+alDutyRow.toString()+")");
                            // An index of 0 never triggers this branch, and no time before it
                            // would exist anyway.
                            alDutyRow.set(iEndTime, "24:00");
                            break;
                        }
                    }
                }
            }
        }

        // move single item elements to code events, drop FAA rest elements, fix special elements
        long lastTime = 0L;
        // Elements may be removed inside the loop; the index is stepped back after each removal so
        // the next element is not skipped.
        for (int i=0; i< alElements.size();i++) {
            ArrayList<String> alDutyElementItem = alElements.get(i);
            ArrayList<Integer> alDutyElementItemClass = alTextClasses.get(i);
            long lDate = alDate.get(i);

            // remember the last time seen so far
            for (int ii = 0; ii < alDutyElementItem.size(); ii++) {
                String msDutyElementItem = alDutyElementItem.get(ii);
                if (ProcessTools.isTime(msDutyElementItem)) {
                    // Updated before the size checks below, so a one-item time element also moves
                    // lastTime forward.
                    lastTime = ProcessTools.convertTimeString(msDutyElementItem, lDate);
                }
            }
            // One-item elements become code events unless the item is a time.
            if(alDutyElementItem.size()==1) {

                String msDutyElementItem1 = alDutyElementItem.get(0);
                int iCodeClass = alDutyElementItemClass.get(0);
                // A lone time stays in the element stream, e.g. for a later day-break merge.
                if (ProcessTools.isTime(msDutyElementItem1)) {
                    continue;
                }
                // Three capital letters that are not a code and not OFF are taken as an airport
                // for the timezone lookup.
                final String msAirportPattern = "[A-Z]{3}";
                final String msOffPattern = "OFF";
                // The base from ProcessMain is the default location for the local date.
                String sBase = ProcessMain.sBase;

                // airport code element => use its local timezone
                if (msDutyElementItem1.matches(msAirportPattern) && !ProcessTools.isCode(msDutyElementItem1) && !msDutyElementItem1.matches(msOffPattern)  ) {
                    ProcessRosterLog("using local timezone for FX element: "+msDutyElementItem1);
                    // e.g. a lone element HKG makes the date local to HKG instead of the base.
                    sBase = msDutyElementItem1;
                }
                // Converts the column date from the plan timezone to the local timezone of the
                // chosen location.
                long lclDate = ProcessTools.convertDatefromPlanToLocalTimezone(ctx, lDate, ProcessMain.planTimeZone, sBase);
                // Only logs; the clamp below applies the correction.
                if (lastTime > lclDate) {
                    ProcessRosterLog("found end time of previous event > start time of allday event: " +
                            msDutyElementItem1 +
                            ": lclDate: " + TimeTools.s_Long2FileNameTime_yyyyMMdd_HHmm_Z(lclDate) +
                            " (previous: " + TimeTools.s_Long2FileNameTime_yyyyMMdd_HHmm_Z(lastTime) + ")");
                }
                // A code event never starts before the last time of the preceding elements, e.g. a
                // previous arrival at 01:30 moves a 00:00 all-day start to 01:30.
                lclDate = Math.max(lclDate,lastTime);

                // The element leaves all three element lists and its string, class, plan date and
                // local date join the four code lists.
                alElements.remove(i);
                alTextClasses.remove(i);
                alDate.remove(i);
                alCodeElements.add(msDutyElementItem1);
                alCodeTextClasses.add(iCodeClass);
                // The plan date is kept unchanged next to the clamped local date.
                alCodeDate.add(lDate);
                alCodeDateLcl.add(lclDate);
                // Compensates the removal so index i is read again for the element that moved into
                // it.
                i--;

            } else if(alDutyElementItem.size()==2){

                String msDutyElementItem1 = alDutyElementItem.get(0);
                String msDutyElementItem2 = alDutyElementItem.get(1);

                // A two-item element made of an entry from ProcessMain.alFAA_Rest and a time is
                // dropped entirely.
                if (ProcessMain.alFAA_Rest.contains(msDutyElementItem1) && ProcessTools.isTime(msDutyElementItem2)) {

                    ProcessRosterLog("Ignoring FAA required rest time element: " +
                            TimeTools.s_Long2ShortDate(alDate.get(i), TimeZone.getTimeZone("utc")) +
                            " " + alDutyElementItem.toString());

                    // Removed from all three aligned lists; no code event is created.
                    alElements.remove(i);
                    alTextClasses.remove(i);
                    alDate.remove(i);
                    // Steps back so the following element is not skipped.
                    i--;
                }

            } else if(alDutyElementItem.size()==3){
                // its maybe a special alement (e.g. FP, 12:00, 14:00)
                String msDutyElementItem0 = alDutyElementItem.get(0);
                // Only FR or FP elements with two times are changed.
                String msDutyElementItem1 = alDutyElementItem.get(1);
                String msDutyElementItem2 = alDutyElementItem.get(2);
                if((msDutyElementItem0.equals("FR") || msDutyElementItem0.equals("FP")) &&
                        ProcessTools.isTime(msDutyElementItem1) && ProcessTools.isTime(msDutyElementItem2)
                ){
                    // Both times parsed with TimeTools so they can be compared as numbers.
                    long lBlockTime = TimeTools.s_String2Time(msDutyElementItem1);
                    long lBlockTimeEnd = TimeTools.s_String2Time(msDutyElementItem2);

                    // An end before the start is taken as ending on the next day.
                    if(lBlockTimeEnd<lBlockTime){
                        // end time on next day
                        lBlockTimeEnd = lBlockTimeEnd+1_000*60*60*24; // add 24 hours
                        // The end is rewritten as a span past midnight, e.g. FP 22:00 02:00
                        // becomes a 26-hour end value formatted by TimeTools.
                        String newEndTime = TimeTools.s_Long2TimeSpanHHMM(lBlockTimeEnd);
                        ProcessRosterLog("fixing end time for special alement: "+alDutyElementItem.toString()+" => "+newEndTime);
                        alDutyElementItem.set(2,newEndTime);
                    }
                }
            }
        }

        // detect aircraft and rank and removed added string elements
        ProcessRosterLog("cleaning aircraft and rank appendices..");
        // Adds exactly one alAC and one alRANK entry per element, empty when nothing is found, so
        // both stay aligned with alElements.
        for (int i =0; i< alElements.size(); i++){

            ArrayList<String> alRow = alElements.get(i);

            boolean bIsLastEElement = i>=(alElements.size()-1);
            boolean bIsFirstEElement = i==0;

            // The element is the last one of its date.
            boolean bEndDayLargerThanNext = !bIsLastEElement && alDate.get(i+1) > alDate.get(i);
            // The element is the first one of a later date.
            boolean bBegDayLargerThanPrev = !bIsFirstEElement && alDate.get(i-1)  < alDate.get(i);

            String msRank  = "";
            // Elements are never empty at this point, since only non-empty runs were stored.
            String msLastItem = alRow.get(alRow.size()-1);
            String msPre2LastItem = "";
            String msAircraft = "";

            // remove aircraft
            if(alRow.size()>=2 && msLastItem.matches("\\(\\w+\\)") ){
                msAircraft=msLastItem;
                alRow.remove(alRow.size()-1);
                msPre2LastItem = alRow.get(alRow.size()-1);
                msLastItem = msPre2LastItem;
            }

            // Rank candidates are one to three capital letters, parentheses around up to two
            // letters or digits and one space, or parentheses around three word characters.
            if (alRow.size()>=2 &&
                    (
                            msLastItem.matches("([A-Z]{1,3})") ||
                                    msLastItem.matches("(\\([A-Z0-9]{0,2}\\s{1}\\))") ||
                                    msLastItem.matches("\\(\\w{3}\\)")))
            {
                // Each flag below marks a row shape that confirms the candidate as a rank; more
                // than one set flag means the shape is ambiguous.
                boolean bRankAmbiguA1 =false;
                boolean bRankAmbiguA2 =false;
                boolean bRankAmbiguA22 =false;
                boolean bRankAmbiguA3 =false;

                // rank type 1: ... APT APT TIME TIME RANK
                if(alRow.size()>= 5){
                    boolean bTime0 = false; // time at penultimate position
                    boolean bAirport0 = false; // first airport found from the end
                    boolean bTime1 = false; // second time found from the end
                    boolean bAirport1 = false; // second airport found from the end
                    for(int ii=alRow.size()-2;ii>=0;ii--){
                        String msStr = alRow.get(ii);
                        boolean bIsPenultItem = ii==alRow.size()-2;

                        // check from last or items
                        if(ProcessTools.isTime(msStr)){
                            // Only a time directly before the rank counts as the first time.
                            if(!bTime0 && bIsPenultItem){
                                bTime0 = true;
                            } else {
                                // A time after an airport, or a third time, ends the scan; A1
                                // holds only if both airports were seen.
                                if(!bTime0 || bTime1 || bAirport0){
                                    bRankAmbiguA1 = bAirport1;
                                    break;
                                }
                                bTime1 = true;
                            }
                        } else {
                            // Anything that is neither time nor airport ends the scan without a
                            // result.
                            if(!myProcessTools.isAirport(msStr)) {
                                // not expected item => break
                                break;
                            }
                            if(bTime0 && !bAirport0){
                                bAirport0 = true;
                            } else {
                                // An airport before any time, or a third airport, ends the scan.
                                if(!bAirport0 || bAirport1){
                                    break;
                                }
                                bAirport1 = true;
                            }
                        }
                    }
                }

                // rank type 2
                if(alRow.size()>=3 && bEndDayLargerThanNext){

                    int iAirport; // airport found latest
                    // 0 means no airport seen; a found index is always at least 1 here because the
                    // row has at least three items.
                    iAirport=0;
                    for(int ii=alRow.size()-2;ii>=0;ii--){
                        String msStr = alRow.get(ii);
                        // check from last or items
                        if(ProcessTools.isTime(msStr)){
                            // stop at arrival time item
                            if(iAirport!=0){
                                bRankAmbiguA2 = true;
                                break;
                            }
                            break;
                        } else if(myProcessTools.isAirport(msStr)) {
                            // Only the item directly before the rank may be the airport.
                            if (iAirport != 0 || ii != alRow.size() - 2 || !bEndDayLargerThanNext) {
                                // airport not at penultimate position => no RANK
                                break;
                            }
                            iAirport = ii;
                        } else {
                            // not expected item => break
                            break;
                        }
                    }
                }

                // rank type 2.2
                if(alRow.size()>=3 && bBegDayLargerThanPrev){
                    // Only for the first element of a later date: one or two times before the rank
                    // and an airport as first item set A2.2, e.g. MUC 07:30 CA or MUC 07:30 08:10
                    // CA.
                    boolean bTime0 = false; // time at penultimate position
                    boolean bTime1 = false; // one more time before
                    for(int ii=alRow.size()-2;ii>=0;ii--){
                        String msStr = alRow.get(ii);
                        boolean bIsFirstItem = ii==0;
                        boolean bIsPenultItem = ii==alRow.size()-2;
                        // check from last or items
                        if(ProcessTools.isTime(msStr)) {
                            if (!bTime0 && bIsPenultItem) {
                                bTime0 = true;
                            } else {
                                // A third time before the rank ends the scan without a result.
                                if (bTime1) break;
                                bTime1 = true;
                            }
                            continue;
                        }
                        // only the first item may be an airport
                        bRankAmbiguA22 = myProcessTools.isAirport(msStr) && bTime0 && bIsFirstItem;
                        break;
                    }
                }

                // rank type 3
                if(alRow.size()==2 && bBegDayLargerThanPrev){
                    if(ProcessTools.isTime(alRow.get(0))){
                        bRankAmbiguA3 = true;
                    }
                }

                if (bRankAmbiguA1||bRankAmbiguA2||bRankAmbiguA22||bRankAmbiguA3){
                    String msResultingRankAppendix = "";
                    if(bRankAmbiguA1){
                        msResultingRankAppendix+="A1.1 ";
                    }
                    if(bRankAmbiguA2){
                        msResultingRankAppendix+="A2.1 ";
                    }
                    if(bRankAmbiguA22){
                        msResultingRankAppendix+="A2.2 ";
                    }
                    if(bRankAmbiguA3){
                        msResultingRankAppendix+="A3.2 ";
                    }
                    // Each tag is five characters, so a length above five means at least two
                    // shapes matched, e.g. A1.1 A2.1 gives ten.
                    if(msResultingRankAppendix.length()>5){
                        // rank identification ambiguous => notification
                        addWarning("WARNING: found RANK ambiguity: "+msResultingRankAppendix+
                                " ("+TimeTools.s_Long2ShortDate(alDate.get(i), TimeZone.getTimeZone("utc"))+
                                " "+alRow.toString()+")");
                    }

                    // The rank is removed from the element even when the shape is ambiguous;
                    // classes are not shortened here.
                    alRow.remove(alRow.size()-1); // remove Rank from original
                    log("found Rank "+msResultingRankAppendix+" "+
                            TimeTools.s_Long2ShortDate(alDate.get(i), TimeZone.getTimeZone("utc"))+": "+msLastItem+" ("+alRow.toString()+")");
                    // msLastItem already points past a removed aircraft, so this is the rank and
                    // not the aircraft.
                    msRank = msLastItem;

                }
            }
            // The aircraft is recorded even when no rank was found.
            alAC.add(msAircraft);
            alRANK.add(msRank);
        }

        // Merges an element with the next one when it has a later date and the two form one of the
        // shapes A2, A3 or B.
        ProcessRosterLog("linking day discontinuities..");
        // merge an element with the element of the following day if it continues over the day break

        int eL0 = 0; // existing LineNumber0 of alElements
        // eL0 always moves on to eL1; after a merge eL1 points at the element that followed the
        // removed one, so each element absorbs at most one neighbour.
        while(eL0<alElements.size()){
            ArrayList<String> alDutyRow = alElements.get(eL0);
            ArrayList<Integer> alElementArrayClass = alTextClasses.get(eL0);

            int eL1 = eL0+1;
            // The last element has no neighbour to merge with.
            boolean bIsLastEElement = eL1>=alElements.size();

            // Only logs elements that hold a midnight time; nothing is changed here.
            if (alDutyRow.contains("24:00") || alDutyRow.contains("00:00") ){
                log("break");
            }

            // Merging is only tried across a change of date, never within one date.
            boolean bItems0AndItem1FollowDay = !bIsLastEElement && alDate.get(eL1) > alDate.get(eL0);

            if(bItems0AndItem1FollowDay){
                ArrayList<String> items2 = alElements.get(eL1);
                ArrayList<Integer> items2Class = alTextClasses.get(eL1);

                // element ends with: TIME APT
                boolean bEndsWithTimeAirport = false;
                // Reading backwards, the last item must be an airport and the item before it a
                // time, e.g. FRA 22:00 MUC.
                if(alDutyRow.size()>=2){
                    boolean bAirport = false;
                    for(int ii=alDutyRow.size()-1; ii>=0; ii--){
                        String msStr = alDutyRow.get(ii);
                        boolean bIsLastItem = ii==alDutyRow.size()-1;
                        if(ProcessTools.isTime(msStr)){
                            bEndsWithTimeAirport = bAirport;
                            break;
                        }
                        // A second airport, or a non-airport in last place, ends the scan without
                        // a match.
                        if(!myProcessTools.isAirport(msStr) || bAirport || !bIsLastItem){
                            break;
                        }
                        bAirport = true;
                    }
                }

                // case A2: next element is APT TIME [TIME [TIME]]
                boolean bCaseA2 = false;
                // The next element must be an airport followed by one or two times, e.g. MUC 01:10
                // or MUC 01:10 01:40; a third time or other item ends the scan without a match.
                if(bEndsWithTimeAirport && items2.size()>=2){
                    boolean bAirport = false;
                    boolean bTime0 = false;
                    boolean bTime1 = false;
                    for(int ii=0; ii<items2.size(); ii++){
                        String msStr = items2.get(ii);
                        boolean bIsFirstItem = ii==0;
                        boolean bIsLastItem = ii==items2.size()-1;
                        if(ProcessTools.isTime(msStr)){
                            // The first time after the airport completes the match if it is the
                            // last item, otherwise waits for one more.
                            if(bAirport && !bTime0){
                                if(!bIsLastItem){
                                    bTime0 = true;
                                    continue;
                                }
                            } else {
                                // A time without the leading airport time, or a third time, ends
                                // the scan.
                                if(!bTime0 || bTime1){
                                    break;
                                }
                                if(!bIsLastItem){
                                    bTime1 = true;
                                    continue;
                                }
                            }
                            bCaseA2 = true;
                            break;
                        }
                        // Only the first item may be an airport.
                        if(!myProcessTools.isAirport(msStr) || bAirport || !bIsFirstItem){
                            break;
                        }
                        bAirport = true;
                    }
                }

                // element ends with: TIME APT APT TIME
                boolean bEndsWithTimeAirportsTime = false;
                // Reading backwards: a time in last place, two airports before it and a time
                // before them, e.g. 20:00 FRA MUC 23:50.
                if(alDutyRow.size()>=4){
                    boolean bTime0 = false;
                    boolean bAirport0 = false;
                    boolean bAirport1 = false;
                    for(int ii=alDutyRow.size()-1; ii>=0; ii--){
                        String msStr = alDutyRow.get(ii);
                        boolean bIsLastItem = ii==alDutyRow.size()-1;
                        if(ProcessTools.isTime(msStr)){
                            // The second time found, or a time not in last place, ends the scan;
                            // the match needs both airports.
                            if(bTime0 || !bIsLastItem){
                                bEndsWithTimeAirportsTime = bAirport1;
                                break;
                            }
                            bTime0 = true;
                        } else {
                            if(!myProcessTools.isAirport(msStr)){
                                break;
                            }
                            if(bTime0 && !bAirport0){
                                bAirport0 = true;
                            } else {
                                // An airport before the last time, or a third airport, ends the
                                // scan.
                                if(!bAirport0 || bAirport1){
                                    break;
                                }
                                bAirport1 = true;
                            }
                        }
                    }
                }
                // case A3: next element is a single time
                boolean bCaseA3 = bEndsWithTimeAirportsTime && items2.size()==1 && ProcessTools.isTime(items2.get(0));

                // element is: CODE [TIME] TIME
                boolean bCodeWithTimes = false;
                // Set when a time sits between the code and the last time, e.g. SBY 06:00 14:00.
                boolean bHasCiTime = false;
                // Built here but only issued as a warning when case B is confirmed below.
                String msCodeWarning = "";
                if(alDutyRow.size()>=2){
                    // Reading backwards: a time in last place, optionally one more time, then the
                    // first item as a code, e.g. SBY 14:00 or SBY 06:00 14:00.
                    boolean bLastTime = false;
                    for(int ii=alDutyRow.size()-1; ii>=0; ii--){
                        String msStr = alDutyRow.get(ii);
                        boolean bIsFirstItem = ii==0;
                        boolean bIsLastItem = ii==alDutyRow.size()-1;
                        if(ProcessTools.isTime(msStr)){
                            if(!bLastTime && bIsLastItem){
                                bLastTime = true;
                                continue;
                            }
                            // The middle time is accepted only once and never in first place.
                            if(!bHasCiTime && bLastTime && !bIsFirstItem){
                                bHasCiTime = true;
                                continue;
                            }
                        } else if(bLastTime && bIsFirstItem){
                            // An unknown code still counts as this shape but is reported.
                            if(!ProcessTools.isCode(msStr)){
                                msCodeWarning = "found unknown CODE: " + msStr + " ("
                                        + TimeTools.s_Long2ShortDate(alDate.get(eL0), TimeZone.getTimeZone("utc"))
                                        + " " + alDutyRow.toString() + ")";
                            }
                            bCodeWithTimes = true;
                        }
                        break;
                    }
                }

                // case B: next element holds one or two times only
                boolean bCaseB = false;
                if(bCodeWithTimes){
                    boolean bHasCoTime = false;
                    boolean bItems2Times;
                    // The next element must be one time, or two times, which marks a second time
                    // after the break.
                    if(items2.size()==1){
                        bItems2Times = ProcessTools.isTime(items2.get(0));
                    } else if(items2.size()==2){
                        bItems2Times = ProcessTools.isTime(items2.get(0)) && ProcessTools.isTime(items2.get(1));
                        bHasCoTime = true;
                    } else {
                        bItems2Times = false;
                    }
                    if(bItems2Times){
                        if(!msCodeWarning.isEmpty()){
                            addWarning(msCodeWarning);
                        }
                        if(bHasCiTime){
                            ProcessRosterLog("found Structure B with CI time: " + alDutyRow.toString() + " <- "
                                    + items2.toString());
                        } else if(bHasCoTime){
                            ProcessRosterLog("found Structure B with CO time: " + alDutyRow.toString() + " <- "
                                    + items2.toString());
                        }
                        bCaseB = true;
                    }
                }

                // On a match the next element's items and classes are appended to this one and the
                // next element is removed from every parallel list.
                if(bCaseA2 || bCaseA3 || bCaseB){
                    String msBreakCases = "";
                    if(bCaseA2){
                        msBreakCases += "A2 ";
                    }
                    if(bCaseA3){
                        msBreakCases += "A3 ";
                    }
                    if(bCaseB){
                        msBreakCases += "Bx ";
                    }
                    // Each tag is three characters, so a length above three means two or more
                    // shapes matched.
                    if(msBreakCases.length()>3){
                        addWarning("WARNING: found DAYBREAK ambiguity: " + msBreakCases + " ("
                                + TimeTools.s_Long2ShortDate(alDate.get(eL0), TimeZone.getTimeZone("utc"))
                                + alDutyRow.toString() + " <= " + items2.toString() + ")");
                    } else {
                        log("found Break " + msBreakCases + "  "
                                + TimeTools.s_Long2ShortDate(alDate.get(eL0), TimeZone.getTimeZone("utc")) + ": "
                                + alDutyRow.toString() + " <= " + items2.toString());
                    }
                    // Items and classes are appended in the same order, so they stay
                    // index-aligned.
                    alDutyRow.addAll(items2);
                    alElementArrayClass.addAll(items2Class);
                    // Called on the merged element after both halves are joined.
                    ProcessAnalyse.repairMidNightBreak(alDutyRow);
                    // The element, its classes and its date go first; alAC and alRANK are read at
                    // eL1 below before their own removal.
                    alElements.remove(eL1);
                    alTextClasses.remove(eL1);
                    alDate.remove(eL1);

                    // Differing aircraft are joined as first, comma, second; an empty first value
                    // gives just the second, e.g. empty and (320) give (320).
                    if(!alAC.get(eL0).equals(alAC.get(eL1))){
                        String msAC1 = alAC.get(eL0);
                        String msAC2 = alAC.get(eL1);
                        addWarning("different A/C!? 1:" + msAC1 + " 2:" + msAC2 + " ("
                                + TimeTools.s_Long2ShortDate(alDate.get(eL0), TimeZone.getTimeZone("utc")) + " "
                                + alDutyRow.toString() + ")");
                        if(!msAC1.isEmpty()){
                            msAC1 = msAC1 + ", ";
                        }
                        // The merged element keeps the joined aircraft at eL0.
                        alAC.set(eL0, msAC1 + msAC2);
                    }
                    // Removed after the comparison so alAC stays aligned with alElements.
                    alAC.remove(eL1);
                    // Ranks are combined the same way as aircraft.
                    if(!alRANK.get(eL0).equals(alRANK.get(eL1))){
                        String msRank1 = alRANK.get(eL0);
                        String msRank2 = alRANK.get(eL1);
                        addWarning("differend RANK!? 1:" + msRank1 + " 2:" + msRank2 + " ("
                                + TimeTools.s_Long2ShortDate(alDate.get(eL0), TimeZone.getTimeZone("utc")) + " "
                                + alDutyRow.toString() + ")");
                        if(!msRank1.isEmpty()){
                            msRank1 = msRank1 + ", ";
                        }
                        alRANK.set(eL0, msRank1 + msRank2);
                    }
                    // Keeps alRANK aligned with the shortened element list.
                    alRANK.remove(eL1);
                }
            }

            eL0 = eL1;
        }

        // check planned times sequence
        String msTime;
        // Absolute time of the previous time item across all elements, starting at 0 so the first
        // time never warns.
        long lTime = 0;
        for (int i=0; i< alElements.size();i++ ){
            ArrayList<String> alDutyRow2 = alElements.get(i);

            for(int ii=0; ii< alDutyRow2.size();ii++){
                msTime = alDutyRow2.get(ii);
                if(ProcessTools.isTime(msTime)){
                    // Each time is converted on its element's date, so a time on a later date is
                    // normally larger than times on earlier dates.
                    Long lNxtTime = ProcessTools.convertTimeString(msTime, alDate.get(i));
                    // Only warns; the element is kept unchanged.
                    if(lNxtTime<lTime){
                        addWarning(
                                "found incoherent time sequence: "+msTime+" ("+
                                TimeTools.s_Long2ShortDate(alDate.get(i), TimeZone.getTimeZone("utc"))+
                                " "+alDutyRow2.toString()+")");
                    }
                    // Every time updates the reference, including one that triggered the warning.
                    lTime = lNxtTime;
                }
            }
        }

        // hash calculated colour
        for(int i=0; i<alElements.size();i++){

            // Collects the distinct colours of an element's cells, e.g. classes mapped to #FF0000,
            // #FF0000 and #00FF00 give #FF0000,#00FF00.
            ArrayList<Integer> alElementClass = alTextClasses.get(i);
            String msTextColour = "";
            String msTypeColour = "";
            for(int iii=0; iii< alElementClass.size();iii++){
                int iClass = alElementClass.get(iii);
                // Classes without an entry in hmTextClassType contribute no colour.
                if(ProcessMain.hmTextClassType.containsKey(iClass)){
                    msTypeColour = ProcessMain.hmTextClassType.get(iClass);
                } else {
                    msTypeColour = "";
                }
                // Only values of # plus six word characters count; #FFFFFF is skipped and a colour
                // already in the string is not added again.
                if (msTypeColour.matches("#\\w{6}") && !msTypeColour.equals("#FFFFFF") && !msTextColour.contains(msTypeColour)){
                    if(!msTextColour.isEmpty())msTextColour+=",";
                    msTextColour += msTypeColour;
                }
            }
            // An element whose cells give no colour gets an empty string, so alColour stays
            // aligned.
            alColour.add(msTextColour);
        }
        // hash calculated colour of code events
        for(int i=0; i<alCodeElements.size();i++){

            // A code event has one class, so its colour string is either one colour or empty.
            int iClass = alCodeTextClasses.get(i);
            String msTypeColour = "";
            String msTextColour = "";
            if(ProcessMain.hmTextClassType.containsKey(iClass)){
                msTypeColour = ProcessMain.hmTextClassType.get(iClass);
            } else {
                msTypeColour = "";
            }
            // Same colour rule as for elements.
            if (msTypeColour.matches("#\\w{6}") && !msTypeColour.equals("#FFFFFF") && !msTextColour.contains(msTypeColour)){
                if(!msTextColour.isEmpty())msTextColour+=",";
                msTextColour += msTypeColour;
            }

            alCodeColour.add(msTextColour);
        }

        // Hands the finished lists to ProcessMain by reference; the text class lists themselves
        // are not assigned.
        ProcessMain.alDate = alDate;
        ProcessMain.alElements= alElements;
        ProcessMain.alRanks   = alRANK;
        ProcessMain.alAircraft = alAC;
        ProcessMain.alTextColour = alColour;
        ProcessMain.alCodeDate = alCodeDate;
        ProcessMain.alCodeDateLcl = alCodeDateLcl;
        ProcessMain.alCodeElements = alCodeElements;
        ProcessMain.alCodeTextColour = alCodeColour;
    }

    /**
     * Reports the current phase through ProcessMain under this class's tag.
     */
    void setPhase(String phase){
        ProcessMain.setPhaseWithLogTag(LOG_TAG, phase);
    }

    /**
     * Writes to the application log through Activity_Main with this class's tag.
     */
    void log(String msg){
        Activity_Main.writelog(LOG_TAG, msg);
    }

    /**
     * Writes to the roster processing log kept by ProcessMain.
     */
    void ProcessRosterLog(String msg){
        ProcessMain.ProcessRosterLog(LOG_TAG, msg);
    }

    /**
     * Records a warning in ProcessMain; processing continues after it.
     */
    private void addWarning(String msg) {
        ProcessMain.addWarningWithLogTag(LOG_TAG, msg);
    }

    /**
     * Always throws; the message combines the tag, the phase stored in ProcessMain.sPhase and the
     * given text, so callers of go() see where the run stopped.
     */
    void SetErr(String msgBrief) throws ProcessMain.ProcessException {
        String msg = LOG_TAG+"|"+ProcessMain.sPhase+
                ": Error Message:\n"+
                msgBrief;
        throw new ProcessMain.ProcessException(msg);
    }
}
