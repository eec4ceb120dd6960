/*
 * Drives a rule-based page scrape. startCrawling downloads a JSON rule, scrapes the target page
 * through one of the two crawling overloads, and posts the scraped fields as a form body to a
 * result URL. A rule with both "element" and "regex" picks the single-value overload. Otherwise
 * "rules", a JSON object mapping names to CSS selectors, picks the multi-value overload. Both
 * overloads return a map holding "url", "state" ("1" if the page has a non-empty title, "0"
 * otherwise) and, on success, "data". All network calls block, and errors are logged rather than
 * thrown.
 */
package in.britedex.utils;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NetUtils {
    public static final String LOGTAG = NetUtils.class.getSimpleName();

    // 抓取数据
    public static boolean startCrawling(String url, String rule_url, String result_url) {
        Log.i(LOGTAG,"crawling Url : "+url);
        Log.i(LOGTAG,"rule Url : "+rule_url);
        Log.i(LOGTAG,"result Url : "+result_url);

        String rule = HttpTools.getURLContent(rule_url);
        Log.i(LOGTAG,"rule is : " + rule);

        // getURLContent also returns "" on any network error, so a failed download is logged the
        // same way as removed goods.
        if(rule.isEmpty()){
            Log.i(LOGTAG,"Goods have been removed");
            return false;
        }

        try {
            JSONObject rule_json = new JSONObject(rule);

            if(!rule_json.isNull("result_url")  && !rule_json.get("result_url").toString().isEmpty()){
                result_url = rule_json.get("result_url").toString();
            }
            Log.i(LOGTAG,"result Url : "+result_url);

            // The rule is accepted when "element" and "regex" are both non-null and non-empty, or
            // when "rules" is non-null with non-empty text. Once the outer non-null tests hold,
            // the isNull alternatives inside each group cannot change the outcome.
            if( (!rule_json.isNull("element") && !rule_json.isNull("regex")) && (rule_json.isNull("element") || !rule_json.get("element").toString().isEmpty()) && (rule_json.isNull("regex") || !rule_json.get("regex").toString().isEmpty()) || ( !rule_json.isNull("rules")) && (rule_json.isNull("rules") || !rule_json.get("rules").toString().isEmpty()) ) {
                String vUrl = "";
                JSONObject data = null;
                Map<String,String> r = null;
                // If a rule carries both forms, the element and regex pair wins and "rules" is
                // ignored.
                if(!rule_json.isNull("element") && !rule_json.isNull("regex")) {
                    r = crawling(url, rule_json.get("element").toString(), rule_json.get("regex").toString());
                }else{
                    Log.i(LOGTAG,"result Url : "+result_url);
                    // "rules" is turned back into text and parsed again, so it must be a JSON
                    // object; a string or array throws JSONException, which is caught below and
                    // gives false.
                    data = new JSONObject(rule_json.get("rules").toString());
                    Iterator<String> iterator = data.keys();
                    // A TreeMap runs the selectors in alphabetical order of rule name, though the
                    // results are stored in a HashMap afterwards.
                    TreeMap<String, String> rules = new TreeMap<String, String>();
                    while (iterator.hasNext()) {
                        String ruleName = iterator.next();
                        rules.put(ruleName, data.get(ruleName).toString());
                    }
                    r = crawling(url, rules);
                }

                // Joined as key=value& pairs, each part percent-encoded as a form field. For example,
                // {state=1, url=u} gives "state=1&url=u&". Pair order follows HashMap iteration.
                for (String key : r.keySet()) {
                    vUrl += Uri.encode(key) + "=" + Uri.encode(r.get(key)) + "&";
                }

                // The last character, the trailing "&", is dropped. r always holds "url", so vUrl
                // is never empty here. For example, "state=1&url=u&" becomes "state=1&url=u".
                String result = HttpTools.sendPost(result_url,vUrl.substring(0,vUrl.length()-1));

                Log.i(LOGTAG,"crawling result : "+r);
                Log.i(LOGTAG,"resulturl result : "+result);


                // The result is true even when the crawl reported state "0" or the POST returned
                // nothing.
                return true;

            }else {
                Log.e(LOGTAG,"规则条件不能为空！");
            }

        }catch(JSONException e){
            Log.e(LOGTAG,"startCrawling:"+e.getMessage());
        }

        return false;
    }

    /**
     * Each element matching the CSS selector is searched with the regex over its outer HTML, and
     * the last match across all elements wins. Capture group 1 is used when it is non-empty,
     * otherwise the whole match. The regex therefore needs at least one capture group, and group 1
     * must take part in every match.
     */
    public static Map<String,String> crawling(String url, String element, String regex) {
        Document doc;
        String price = "";
        Map<String,String> data = new HashMap<String,String>();
        data.put("url",url);
        try {
            // need http protocol
            doc = Jsoup.connect(url).get();
            String title = doc.title();

            // A page with an empty title counts as gone: state "0" and no "data" entry.
            if(title.isEmpty()){
                data.put("state", "0");
                return data;
            }else{
                data.put("state","1");
            }

            Elements contents = doc.select(element);
            for (Element link : contents) {
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(link.toString());
                while (m.find()) {
                    if(m.group(1).isEmpty()){
                        price = m.group(0);
                    }else{
                        price = m.group(1);
                    }
                    Log.i(LOGTAG,price);
                }
            }

            // "data" is "" when no element or regex matched.
            data.put("data",price);

        } catch (IOException e) {
            // If the connection fails, the map holds only "url", with no state, and is still
            // returned.
            Log.e(LOGTAG,"crawling1:"+e.getMessage());
        }

        return data;
    }

    /**
     * Multi-value path: each rule name maps to a CSS selector, and every element that selector
     * matches is recorded under that name. Early returns and failures follow the same state rules
     * as the single-value overload.
     */
    public static Map<String,String> crawling(String url, TreeMap<String,String> rules) {
        Document doc;

        Map<String,String> data = new HashMap<String,String>();
        data.put("url",url);
        try {
            // need http protocol
            doc = Jsoup.connect(url).get();
            String title = doc.title();

            if(title.isEmpty()){
                data.put("state", "0");
                return data;
            }else{
                data.put("state","1");
            }

            Map<String,String> reMap = new HashMap<String,String>();


            for(String name : rules.keySet()){


                String rule = rules.get(name);
                Elements contents = doc.select(rule);
                Log.e(LOGTAG, rule + ":" + contents);
                int i = 0;
                Map<String,String> rule_data = new HashMap<String, String>();
                for (Element link : contents) {
                    // Matches are keyed "0", "1", … in document order. The trimmed text is stored,
                    // or, for an element with no text (such as an image), its inner HTML with all
                    // spaces and newlines removed.
                    rule_data.put("" + i, (link.text().isEmpty()) ? link.html().replaceAll(" ","").replaceAll("\n","").trim() : link.text().trim());
                    i++;
                }
                // Each rule's result is stored as JSON text, so "data" becomes doubly encoded,
                // e.g. {"price":"{\"0\":\"99\"}"}.
                reMap.put(name, new JSONObject(rule_data).toString());
            }

            data.put("data",new JSONObject(reMap).toString());

        } catch (IOException e) {
            Log.e(LOGTAG,"crawling2:"+e.getMessage());
        }

        return data;
    }
}
