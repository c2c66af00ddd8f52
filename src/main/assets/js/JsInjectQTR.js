// QTR crew portal: UpdateAIMS.qatar_continue puts this script into the crewconnect home page and calls
// getSchedule() or loadEvents(date, days). It runs only in the portal's page; it reports to the app's
// JavaScript interface window.jsUpdate (UpdateAIMS.jsInterface).

// The roster PDF: hands the roster report request (the params that the portal posts to topsreport/exportReport)
// to jsLogIntercept. UpdateAIMS.loadQatarPDF sets the report name, puts the dates and the time mode into these
// filters and posts the request.
function getSchedule() {
    try {
        var filters = ['timeMode', 'startDate1', 'endDate1', 'startDate2', 'endDate2', 'fromDate', 'toDate'].map(
            function (name) { return {property: name, value: ''}; });
        window.jsUpdate.jsLog('getSchedule: roster report request');
        window.jsUpdate.jsLogIntercept(JSON.stringify({ReportName: 'CrewRosterReport', filters: filters}));
    } catch (e) {
        window.jsUpdate.jsError('getSchedule: ' + e.message);
    }
}

// The duties: hands each duty block (ros-duty-blocks) and rest block on the page whose day lies in the
// `days` days from `date` (yyyy-MM-dd, UTC) to jsDutyBlocks, with the crew blocks (ros-crw-data-block) inside
// it, in page order; a rest block goes with the duty before it. Then jsDutyBlocks('FINISHED', '').
// tools.ProcessTops reads the blocks.
function loadEvents(date, days) {
    // the UTC day of a duty block from its itemStartDateUTC ("01-Jan-2015"), NaN where it has none
    function dayOf(block) {
        var el = block.querySelector('.itemStartDateUTC');
        var m = el && /^(\d{2})-([A-Za-z]{3})-(\d{4})$/.exec(el.textContent.trim());
        var month = m ? 'jan feb mar apr may jun jul aug sep oct nov dec'.split(' ').indexOf(m[2].toLowerCase()) : -1;
        return month < 0 ? NaN : Date.UTC(+m[3], month, +m[1]);
    }
    try {
        window.jsUpdate.jsSendProgress('reading duties..');
        var from = Date.parse(date), to = from + days * 86400000;
        var blocks = document.querySelectorAll('.ros-duty-blocks, .ros-rest.ros-rest-brdr.ros-bg-grey');
        if (blocks.length == 0) {
            window.jsUpdate.jsError('loadEvents: no duty blocks on the page');
            return;
        }
        var keep = false, sent = 0;
        for (var i = 0; i < blocks.length; i++) {
            var day = dayOf(blocks[i]);
            if (!isNaN(day)) keep = day >= from && day < to;
            if (!keep) continue;
            var crew = '', members = blocks[i].querySelectorAll('.ros-crw-data-block');
            for (var j = 0; j < members.length; j++) crew += members[j].outerHTML;
            window.jsUpdate.jsDutyBlocks(blocks[i].outerHTML, crew);
            sent++;
        }
        window.jsUpdate.jsLog('loadEvents: ' + sent + ' of ' + blocks.length + ' blocks from ' + date + ', ' + days + ' days');
        window.jsUpdate.jsDutyBlocks('FINISHED', '');
    } catch (e) {
        window.jsUpdate.jsError('loadEvents: ' + e.message);
    }
}
