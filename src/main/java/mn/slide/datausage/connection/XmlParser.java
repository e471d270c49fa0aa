/*
 * Turns XML response strings into model objects, with one static method for each response shape.
 * Every method except getSuccess walks the events of an Android pull parser until the first end
 * tag named results. As it goes, it reads field text from child tags with nextText and matches tag
 * names ignoring case. The list methods create an object on a container start tag and add it to a
 * list on that container's end tag. Each call builds its own parser and shares no state with other
 * calls. Exceptions are caught and printed, and most methods then return what they had built so
 * far rather than throwing.
 */
package mn.slide.datausage.connection;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mn.slide.datausage.model.AppVersion;
import mn.slide.datausage.model.DataItem;
import mn.slide.datausage.model.DataType;
import mn.slide.datausage.model.Databonus;
import mn.slide.datausage.model.Datamain;
import mn.slide.datausage.model.ForeCast;
import mn.slide.datausage.model.GetDataResponse;
import mn.slide.datausage.model.GetHistory;
import mn.slide.datausage.model.LoginResponse;
import mn.slide.datausage.model.MainForeCast;
import mn.slide.datausage.model.RegisterResponse;
import mn.slide.datausage.model.UseData;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static methods and no fields, so calls never share parser state or partially built
 * results.
 */
public class XmlParser {


    /**
     * Builds one LoginResponse with nested Datamain, Databonus with its DataItem list, and a list
     * of GetHistory entries, all from a single results document. Child tags with the same name go
     * to different objects depending on which section tag was seen last.
     */
    public static LoginResponse getLoginResponse(String xml) {
        LoginResponse loginResponse = null;
        try {
            // The response is created before any parsing, so a failure part way through still
            // returns this object with only the fields read before the error.
            loginResponse = new LoginResponse();
            loginResponse.getHistories = new ArrayList<GetHistory>();
            XmlPullParser xpp = android.util.Xml.newPullParser();
            xpp.setInput(new StringReader(xml)); // pass input whatever xml
            // you have
            boolean ismyUnitel = false;
            // history and dataItem are the entries currently being filled. They are set on their
            // container start tags and never cleared, so a field tag that appears before its
            // container finds them null, throws, and ends parsing.
            GetHistory history = null;
            DataItem dataItem = null;

            // A section start tag sets exactly one of these three flags or ismyUnitel true and
            // clears the rest. No end tag clears them, so a field tag goes to the last section
            // opened, even after that section has closed.
            boolean isDatabonus = false;
            boolean isDatamain = false;

            boolean isHistory = false;

            // The loop ends on the first end tag named results. The short-circuit calls getName
            // only on END_TAG events, because on START_DOCUMENT and text events the pull parser
            // returns null for the name.
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_TAG
                    || !xpp.getName().equalsIgnoreCase("results"); eventType = xpp
                    .next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    // myUnitel routes the plain fields that follow, such as data_usage or
                    // data_limit, onto the LoginResponse itself.
                    if (tagName.equalsIgnoreCase("myUnitel")) {
                        ismyUnitel = true;
                        isDatabonus = false;
                        isDatamain = false;
                        isHistory = false;
                    } else if (tagName.equalsIgnoreCase("data_main")) {
                        // Each data_main tag replaces any earlier Datamain, so only the last
                        // data_main section's values survive.
                        loginResponse.datamain = new Datamain();
                        ismyUnitel = false;
                        isDatabonus = false;
                        isDatamain = true;
                        isHistory = false;
                    } else if (tagName.equalsIgnoreCase("data_item")) {
                        // The new item is added to the bonus list only when its data_item end tag
                        // is reached, so the data_bonus tag must come first or databonus is still
                        // null at that point.
                        dataItem = new DataItem();
                    } else if (tagName.equalsIgnoreCase("data_bonus")) {
                        // The item list is created here together with Databonus, so a data_item
                        // closed before any data_bonus tag has no list to join.
                        loginResponse.databonus = new Databonus();
                        loginResponse.databonus.dataItems =
                                new ArrayList<DataItem>();
                        ismyUnitel = false;
                        isDatabonus = true;
                        isDatamain = false;
                        isHistory = false;
                    } else if (tagName.equalsIgnoreCase("data_history")) {
                        isHistory = true;
                        isDatabonus = false;
                        isDatamain = false;
                        ismyUnitel = false;
                        // Starts a fresh history entry. Its fields come from active, begin_date,
                        // end_date and the history branches below, and it joins the list at the
                        // data_history end tag.
                        history = new GetHistory();
                    } else if (tagName.equalsIgnoreCase("data_amount")) {
                        // data_amount is stored on the response whatever section is active.
                        loginResponse.data_amount =
                                xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("active")) {
                        // active, begin_date and end_date write into the current history entry, so
                        // they must appear after a data_history start tag or history is still
                        // null and parsing stops.
                        history.ACTIVE =
                                xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("begin_date")) {
                        history.BEGIN_DATE =
                                xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("end_date")) {
                        history.END_DATE =
                                xpp.nextText();
                    }


                    // This second chain is checked independently of the first. Every tag handled
                    // above is absent here, which matters because nextText moves the parser to the
                    // element's end tag. Calling it a second time on the same element would throw
                    // because the current event is no longer a start tag.
                    if (tagName.equalsIgnoreCase("success")) {
                        loginResponse.Ssuccess = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("token")) {
                        loginResponse.token = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("now")) {
                        // Dashes are removed from the text, so a value like 12-34-56 is stored as
                        // 123456.
                        loginResponse.now = xpp.nextText().replace("-", "");
                    } else if (tagName.equalsIgnoreCase("msisdn")) {
                        loginResponse.msisdn = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_usage")) {
                        // data_usage lands in one of three places depending on the active section.
                        // In a data_main section the text is parsed as an int, so non-numeric or
                        // empty text throws and ends parsing. In the other two cases it stays a
                        // string.
                        if (ismyUnitel) {
                            loginResponse.data_usage = xpp.nextText();
                        } else if (isDatamain) {
                            loginResponse.datamain.data_usage =
                                    Integer.parseInt(xpp.nextText());
                        } else if (isHistory) {
                            history.data_usage = xpp.nextText();
                        }
                    } else if (tagName.equalsIgnoreCase("data_limit")) {
                        // In a data_bonus or data_history section this tag matches no branch and
                        // its text is skipped by later next calls.
                        if (ismyUnitel) {
                            loginResponse.data_limit = xpp.nextText();
                        } else if (isDatamain) {
                            loginResponse.datamain.data_limit =
                                    xpp.nextText();
                        }
                    } else if (tagName.equalsIgnoreCase("data_negj")) {
                        // data_negj is the only field here with three destinations: the response
                        // itself, Datamain, or Databonus.
                        if (ismyUnitel) {
                            loginResponse.data_negj = xpp.nextText();
                        } else if (isDatamain) {
                            loginResponse.datamain.data_negj =
                                    xpp.nextText();
                        } else if (isDatabonus) {
                            loginResponse.databonus.data_negj =
                                    xpp.nextText();
                        }
                    } else if (tagName.equalsIgnoreCase("data_usage_percent")) {
                        if (ismyUnitel) {
                            loginResponse.data_usage_percent = xpp.nextText();
                        } else if (isDatamain) {
                            loginResponse.datamain.data_usage_percent =
                                    xpp.nextText();
                        }
                    } else if (tagName.equalsIgnoreCase("data_usage_text")) {
                        if (ismyUnitel) {
                            loginResponse.data_usage_text = xpp.nextText();
                        } else if (isDatamain) {
                            loginResponse.datamain.data_usage_text =
                                    xpp.nextText();
                        }
                    } else if (tagName.equalsIgnoreCase("data_start") && isDatabonus) {

                        if (isHistory) {
                            history.data_start =
                                    Boolean.parseBoolean(xpp.nextText());
                        }

                        if (isDatabonus) {

                            // Inside a data_bonus section this sets the flag on the item opened by
                            // the last data_item tag. parseBoolean gives true only for the text
                            // true in any letter case, so 1 or yes become false.
                            dataItem.data_start =
                                    Boolean.parseBoolean(xpp.nextText());
                        }
                    } else if (tagName.equalsIgnoreCase("data_remain")) {
                        // Written to databonus regardless of the active section, so a data_bonus
                        // tag must already have been seen. The text must be a valid int.
                        loginResponse.databonus.data_remain =
                                Integer.parseInt(xpp.nextText());
                    } else if (tagName.equalsIgnoreCase("data_type")) {
                        // The history check is tested first, then bonus, then myUnitel. In a
                        // data_main section data_type is not stored.
                        if (isHistory) {
                            history.DATA_TYPE =
                                    xpp.nextText();
                        } else if (isDatabonus) {
                            dataItem.data_type =
                                    xpp.nextText();
                        } else if (ismyUnitel) {
                            loginResponse.data_type =
                                    xpp.nextText();
                        }
                    } else if (tagName.equalsIgnoreCase("data_size")) {
                        // Always written to the current data item and parsed as an int. It
                        // therefore needs a data_item start tag earlier in the document.
                        dataItem.data_size =
                                Integer.parseInt(xpp.nextText());
                    } else if (tagName.equalsIgnoreCase("data_uldegdel")) {
                        // Always written to the current history entry, whatever section flag is
                        // set.
                        history.data_uldegdel =
                                xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_start")) {
                        // Reached only when the earlier data_start branch did not match, that is,
                        // outside a data_bonus section. Here the flag goes to the current history
                        // entry.
                        if (isHistory) {
                            history.data_start =
                                    Boolean.parseBoolean(xpp.nextText());
                        } else if (isDatabonus) {
                            dataItem.data_start =
                                    Boolean.parseBoolean(xpp.nextText());
                        }
                    } else if (tagName.equalsIgnoreCase("data_begin_date")) {
                        // Written to the current data item whatever section is active.
                        dataItem.data_begin_date = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_end_date")) {
                        if (isHistory) {
                            dataItem.data_end_date =
                                    xpp.nextText();
                        } else if (isDatabonus) {
                            // In a data_bonus section the end date belongs to the bonus as a
                            // whole, not to an individual item.
                            loginResponse.databonus.data_end_date =
                                    xpp.nextText();
                        }
                    } else if (tagName.equalsIgnoreCase("type")) {
                        // Stored on the response whatever section is active.
                        loginResponse.type =
                                xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_day")) {

                        // data_day and data_night always go to the current history entry.
                        history.data_day =
                                xpp.nextText();
                    }  else if (tagName.equalsIgnoreCase("data_night")) {

                        history.data_night =
                                xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_uldegdel_day")) {

                        // The day and night remainders are written straight onto databonus, so a
                        // data_bonus tag must come earlier.
                        loginResponse.databonus.data_uldegdel_day =
                                xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_uldegdel_night")) {

                        loginResponse.databonus.data_uldegdel_night =
                                xpp.nextText();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Only container end tags reach this branch. For field elements, nextText
                    // already moved the parser onto their end tag, and the loop's next call skips
                    // past it.
                    String tagName = xpp.getName();
                    if (tagName.equalsIgnoreCase("data_history")) {
                        if (history != null) {
                            // The entry is not reset after being added. Any later history field
                            // tags before the next data_history start would still change this
                            // already-listed object.
                            loginResponse.getHistories.add(history);
                        }
                    }
                    if (tagName.equalsIgnoreCase("data_item")) {
                        if (dataItem != null) {
                            // Items are kept in the bonus list in document order.
                            loginResponse.databonus.dataItems.add(dataItem);
                        }

                    }
                }
            }
            return loginResponse;

        } catch (Exception e) {
            // Errors are printed and swallowed. The caller gets the same partly filled response as
            // after a normal finish and cannot tell the two apart.
            e.printStackTrace();
        }
        return loginResponse;
    }

    /**
     * Reads the version text and the required flag. required is true only when its text is true in
     * any letter case.
     */
    public static AppVersion getAppVersion(String xml) {
        AppVersion appVersion = null;
        try {
            // Created before parsing, so a parse error still returns an AppVersion holding
            // whatever fields were read.
            appVersion = new AppVersion();
            XmlPullParser xpp = android.util.Xml.newPullParser();
            xpp.setInput(new StringReader(xml)); // pass input whatever xml
            // you have
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_TAG
                    || !xpp.getName().equalsIgnoreCase("results"); eventType = xpp
                    .next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    if (tagName.equalsIgnoreCase("version")) {
                        appVersion.version = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("required")) {
                        appVersion.isRequired = Boolean.parseBoolean(xpp.nextText());
                    }
                }
            }
            return appVersion;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Copies the result, reason and code texts into a RegisterResponse. If a tag repeats, the last
     * occurrence wins.
     */
    public static RegisterResponse getRegisterResponse(String xml) {
        RegisterResponse registerResponse = null;
        try {
            registerResponse = new RegisterResponse();
            XmlPullParser xpp = android.util.Xml.newPullParser();
            xpp.setInput(new StringReader(xml)); // pass input whatever xml
            // you have
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_TAG
                    || !xpp.getName().equalsIgnoreCase("results"); eventType = xpp
                    .next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    if (tagName.equalsIgnoreCase("result")) {
                        registerResponse.result = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("reason")) {
                        registerResponse.reason = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("code")) {
                        registerResponse.code = xpp.nextText();
                    }
                }
            }
            return registerResponse;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return registerResponse;
    }

    /**
     * Returns the text of the last result tag before the closing results tag. It returns null if
     * there is no result tag or if an error happens before one is read.
     */
    public static String getActiveResponse(String xml) {
        String activeResult = null;
        try {
            XmlPullParser xpp = android.util.Xml.newPullParser();
            xpp.setInput(new StringReader(xml)); // pass input whatever xml
            // you have
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_TAG
                    || !xpp.getName().equalsIgnoreCase("results"); eventType = xpp
                    .next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    if (tagName.equalsIgnoreCase("result")) {
                        activeResult = xpp.nextText();
                    }
                }
            }
            return activeResult;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return activeResult;
    }


    /**
     * Collects one GetDataResponse per data element, in document order. A document with no data
     * elements yields an empty list.
     */
    public static List<GetDataResponse> getDataResponses(String xml) {
        List<GetDataResponse> dataResponses = null;
        try {
            dataResponses = new ArrayList<GetDataResponse>();
            GetDataResponse dataResponse = null;
            XmlPullParser xpp = android.util.Xml.newPullParser();
            xpp.setInput(new StringReader(xml)); // pass input whatever xml
            // you have

            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_TAG
                    || !xpp.getName().equalsIgnoreCase("results"); eventType = xpp
                    .next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    if (tagName.equalsIgnoreCase("data")) {
                        // Child tags such as id or name that appear before the first data tag find
                        // dataResponse null, which throws. The method then returns the list built
                        // so far.
                        dataResponse = new GetDataResponse();
                    } else if (tagName.equalsIgnoreCase("id")) {
                        // id must be integer text. Any other text throws and ends parsing with the
                        // entries already added.
                        dataResponse.id = Integer.parseInt(xpp.nextText());
                    } else if (tagName.equalsIgnoreCase("name")) {
                        dataResponse.name = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("on_code")) {
                        dataResponse.on_code = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_size")) {
                        dataResponse.data_size = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_day")) {
                        dataResponse.data_day = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_night")) {
                        dataResponse.data_night = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("price")) {
                        dataResponse.price = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("currenttime")) {
                        dataResponse.currenttime = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("off_code")) {
                        dataResponse.off_code = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("vis")) {
                        dataResponse.vis = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("type_new")) {
                        // The type_new tag fills the field named type here. getForeCast instead
                        // keeps type and type_new in separate fields.
                        dataResponse.type = xpp.nextText();

                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    String tagName = xpp.getName();
                    if (tagName.equalsIgnoreCase("data")) {
                        // Entries are added only on the data end tag, so an entry still open when
                        // an error occurs is left out.
                        if (dataResponse != null) {
                            dataResponses.add(dataResponse);
                        }
                    }
                }
            }
            return dataResponses;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataResponses;
    }

    /**
     * Collects one GetHistory per data_history element, then returns them in reverse document
     * order.
     */
    public static List<GetHistory> getHistories(String xml) {

        List<GetHistory> histories = null;
        try {
            histories = new ArrayList<GetHistory>();
            GetHistory history = null;
            XmlPullParser xpp = android.util.Xml.newPullParser();
            xpp.setInput(new StringReader(xml)); // pass input whatever xml
            // you have

            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_TAG
                    || !xpp.getName().equalsIgnoreCase("results"); eventType = xpp
                    .next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    if (tagName.equalsIgnoreCase("data_history")) {
                        history = new GetHistory();
                    } else if (tagName.equalsIgnoreCase("data_type")) {
                        // Field tags write into the entry opened by the last data_history tag, so
                        // they must appear inside or after one.
                        history.DATA_TYPE = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("active")) {
                        history.ACTIVE = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("begin_date")) {
                        history.BEGIN_DATE = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("end_date")) {
                        history.END_DATE = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_usage")) {
                        history.data_usage = xpp.nextText();
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    String tagName = xpp.getName();

                    if (tagName.equalsIgnoreCase("data_history")) {
                        // No null check here: a data_history end tag always adds the current
                        // entry, which is always set by then because its start tag came first.
                        histories.add(history);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The reversal runs after the try block, so a list cut short by an error is also reversed.
        // For example, entries parsed as A, B, C are returned as C, B, A.
        if(histories!=null&& histories.size()>0){
            Collections.reverse(histories);
        }
        return histories;
    }

    /**
     * Collects one UseData per data element, in document order. Empty data_up and data_down values
     * are read as 0 instead of failing.
     */
    public static List<UseData> getUseDatas(String xml) {

        // The list is created outside the try, so this method never returns null, even if setting
        // up the parser fails.
        List<UseData> datas = new ArrayList<UseData>();
        UseData useData = null;
        try {

            XmlPullParser xpp = android.util.Xml.newPullParser();
            xpp.setInput(new StringReader(xml)); // pass input whatever xml
            // you have

            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_TAG
                    || !xpp.getName().equalsIgnoreCase("results"); eventType = xpp
                    .next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    if (tagName.equalsIgnoreCase("data")) {
                        useData = new UseData();
                    } else if (tagName.equalsIgnoreCase("data_date")) {
                        useData.data_date = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_category")) {
                        useData.data_category = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_negj")) {
                        useData.data_negj = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_up")) {
                        String data = xpp.nextText();
                        // nextText returns an empty string for an element with no text, and
                        // parseInt would throw on that. So an empty data_up tag gives 0, while
                        // text such as 512 gives 512.
                        if(data!=null&& data.length()>0) {
                            useData.data_up =
                                    Integer.parseInt(data);
                        }else{
                            useData.data_up = 0;
                        }
                    }else if (tagName.equalsIgnoreCase("data_down")) {
                        String data = xpp.nextText();
                        // Same guard as data_up: empty data_down text stores 0, and non-numeric
                        // text still throws and ends parsing.
                        if(data!=null&& data.length()>0) {
                            useData.data_down =
                                    Integer.parseInt(data);
                        }else{
                            useData.data_down = 0;
                        }
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    String tagName = xpp.getName();

                    if (tagName.equalsIgnoreCase("data")) {
                        // Added without a null check. A data element always creates its object at
                        // its start tag before this end tag is reached.
                        datas.add(useData);
                    }


                }
            }

            return datas;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return datas;
    }

    /**
     * Parses a document with three parts into one MainForeCast. Data elements before a
     * data_up_down tag become ForeCast entries. Data elements after it become UseData entries.
     * Each for_sale_code element becomes a GetDataResponse, and average_data is a single top-level
     * value.
     */
    public static MainForeCast getForeCast(String xml) {

        MainForeCast mainForeCast = null;
        try {
            mainForeCast = new MainForeCast();
            // Both lists are created before parsing, but useDatas is only created when a
            // data_up_down tag appears.
            mainForeCast.foreCasts =
                    new ArrayList<ForeCast>();
            mainForeCast.dataResponses =
                    new ArrayList<GetDataResponse>();
            // These hold the entry currently being filled for each of the three kinds. Each is
            // replaced on its own start tag and never cleared.
            ForeCast foreCast = null;
            GetDataResponse getDataResponse = null;
            UseData useData = null;
            XmlPullParser xpp = android.util.Xml.newPullParser();
            xpp.setInput(new StringReader(xml)); // pass input whatever xml
            // you have
            boolean isHistory = false;
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_TAG
                    || !xpp.getName().equalsIgnoreCase("results"); eventType = xpp
                    .next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    // The same data tag means a forecast row or a usage row, depending only on
                    // whether data_up_down has been seen yet.
                    if (tagName.equalsIgnoreCase("data") && !isHistory) {
                        foreCast = new ForeCast();
                    }else if(tagName.equalsIgnoreCase("data")&& isHistory){
                        useData =  new UseData();
                    } else if (tagName.equalsIgnoreCase("data_up_down")) {
                        // Once set, isHistory never goes back to false. Every data element after
                        // this point, including any later forecast rows, is treated as usage data.
                        isHistory =true;
                        mainForeCast.useDatas =
                                new ArrayList<UseData>();
                    } else if (tagName.equalsIgnoreCase("data_date")) {
                        // The usage fields write into the current UseData. A data_date before any
                        // data element inside data_up_down finds it null and stops parsing.
                        useData.data_date =
                                xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_category")) {
                        useData.data_category =
                                xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_negj")) {
                        useData.data_negj =
                                xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_up")) {
                        // Unlike getUseDatas, the text is passed straight to parseInt. Empty or
                        // non-numeric text throws, and the method returns what was parsed so far.
                        useData.data_up = Integer.parseInt(xpp.nextText());
                    }else if (tagName.equalsIgnoreCase("data_down")) {
                        useData.data_down =
                                Integer.parseInt(xpp.nextText());
                    }else if (tagName.equalsIgnoreCase("day")) {
                        // day and used go to the current forecast row, so they must follow a data
                        // start tag that came before data_up_down.
                        foreCast.day =
                                xpp.nextText();
                    }else if (tagName.equalsIgnoreCase("used")) {
                        foreCast.used =
                                xpp.nextText();
                    }else if (tagName.equalsIgnoreCase("average_data")) {
                        mainForeCast.average_data =
                                xpp.nextText();
                    }else if (tagName.equalsIgnoreCase("for_sale_code")) {
                        // for_sale_code opens a product entry. The id, name, type, price and other
                        // child tags below fill it until its end tag adds it to dataResponses.
                        getDataResponse = new GetDataResponse();
                    }else if (tagName.equalsIgnoreCase("id")) {
                        // Here the id fills mainId, not the id field that getDataResponses sets.
                        getDataResponse.mainId = Integer.parseInt(xpp.nextText());
                    } else if (tagName.equalsIgnoreCase("name")) {
                        getDataResponse.name = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("type")) {
                        getDataResponse.type = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("on_code")) {
                        getDataResponse.on_code = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_size")) {
                        getDataResponse.data_size = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("price")) {
                        getDataResponse.price = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_day")) {
                        getDataResponse.data_day = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("data_night")) {
                        getDataResponse.data_night = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("type_new")) {
                        getDataResponse.type_new = xpp.nextText();
                    }else if (tagName.equalsIgnoreCase("orders")) {
                        getDataResponse.orders = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("currenttime")) {
                        getDataResponse.currenttime = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("off_code")) {
                        getDataResponse.off_code = xpp.nextText();
                    }  else if (tagName.equalsIgnoreCase("vis")) {
                        getDataResponse.vis = xpp.nextText();
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    String tagName = xpp.getName();
                    // The same isHistory flag decides which list a closing data tag adds to,
                    // matching the choice made at its start tag.
                    if (tagName.equalsIgnoreCase("data")
                            && !isHistory) {
                        mainForeCast.foreCasts.add(foreCast);
                    }else if (tagName.equalsIgnoreCase("data")
                            && isHistory) {
                        mainForeCast.useDatas.add(useData);
                    }else if (tagName.equalsIgnoreCase("for_sale_code")) {
                        // Product entries are added in document order when their for_sale_code
                        // element closes.
                        mainForeCast.dataResponses.add(getDataResponse);
                    }
                }
            }

            return mainForeCast;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mainForeCast;
    }


    /**
     * Returns the text of the first element named exactly data, with a case-sensitive match unlike
     * the other methods. It returns an empty string when there is no such element or when parsing
     * fails.
     */
    public static String getSuccess(final String result) {
        XmlPullParserFactory factory = null;
        try {
            factory = XmlPullParserFactory.newInstance();
            // A namespace-aware parser makes getName return the local name, so a prefixed data tag
            // still matches.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(result));

            int eventType = xpp.getEventType();
            // This loop runs to the end of the document instead of stopping at a results end tag,
            // and returns as soon as the first data element is found.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG
                        && xpp.getName().equals("data")) {
                    // nextText throws if the data element contains child elements. The catch below
                    // then turns that into the empty-string result.
                    return xpp.nextText();
                }
                eventType = xpp.next();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Collects one DataType per data element and returns them in reverse document order.
     */
    public static List<DataType> getDataTypes(String xml) {

        List<DataType> dataTypes = null;
        try {
            dataTypes = new ArrayList<DataType>();
            DataType dataType = null;
            XmlPullParser xpp = android.util.Xml.newPullParser();
            xpp.setInput(new StringReader(xml)); // pass input whatever xml
            // you have

            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_TAG
                    || !xpp.getName().equalsIgnoreCase("results"); eventType = xpp
                    .next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    if (tagName.equalsIgnoreCase("data")) {
                        dataType = new DataType();
                    } else if (tagName.equalsIgnoreCase("id")) {
                        // id must be integer text. Anything else throws and ends parsing, keeping
                        // the entries added before it.
                        dataType.id = Integer.parseInt(xpp.nextText());
                    } else if (tagName.equalsIgnoreCase("name")) {
                        dataType.name = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("type")) {
                        dataType.type = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("sizes")) {
                        dataType.sizes = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("sale_type")) {
                        dataType.sale_type = xpp.nextText();
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    String tagName = xpp.getName();

                    if (tagName.equalsIgnoreCase("data")) {
                        // The current DataType is added on every data end tag. It is always set by
                        // then, because the matching start tag created it.
                        dataTypes.add(dataType);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // As in getHistories, the reversal happens after the try block, so partly parsed lists
        // come back reversed too.
        if(dataTypes!=null&& dataTypes.size()>0){
            Collections.reverse(dataTypes);
        }
        return dataTypes;
    }

}
