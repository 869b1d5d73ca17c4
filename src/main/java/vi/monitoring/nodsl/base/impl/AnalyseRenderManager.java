/*
 * Renders an HTML monitoring page that lists transaction analysers taken from an OSGi
 * ITransactionAnalyseManager service. render writes the page only when no detailsId parameter is
 * present. The page is built in one StringBuilder (a head with scripts and styles, a filter form,
 * then a result table) and printed once. The request parameters type, start, longRunning and
 * errors drive two things: the stacked FilteredCollection wrappers that pick the rows, and the
 * filter controls, whose JavaScript rebuilds the query string and reloads the page. Header and row
 * cells come from an IAnalyseRenderer looked up as an OSGi service by its type property, with
 * AnalyseRenderer as the fallback.
 */
package vi.monitoring.nodsl.base.impl;

import aquintos.log.Log;
import aquintos.utilities.collections.Triple;
import aquintos.utilities.service.IShortTermedServiceUse;
import aquintos.utilities.service.MandatoryOSGiServiceUse;

import com.itiv.generalStore.utilities.FilteredCollection;
import com.itiv.generalStore.utilities.ICollectionFilter;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import vi.monitoring.nodsl.base.IAnalyseRenderer;
import vi.monitoring.nodsl.base.IAnalyser;
import vi.monitoring.nodsl.base.ITransactionAnalyseManager;
import vi.monitoring.nodsl.base.ITransactionAnalyser;

/**
 * Each instance holds only the request and writer it was built with, so every render re-reads the
 * parameters and acquires the analyser service again.
 */
public class AnalyseRenderManager {

   /**
    * Milliseconds in 24 hours (24*60*60*1000). It is the width of the start-day filter window and
    * the step and alignment of the day options.
    */
   private static final int                      MS_PER_DAY           = 86400000;

   /**
    * Checkbox parameter: the value "true" keeps only analysers whose duration exceeds 1000.
    */
   private static final String                   PARAMETER_LONG_RUNNING = "longRunning";

   /**
    * Holds a typeFilter name; when it is absent or empty, getType substitutes important.
    */
   private static final String                   PARAMETER_TYPE         = "type";

   /**
    * Epoch milliseconds of a day boundary as produced by getDayOptions; it is parsed with
    * Long.valueOf, so non-numeric text throws NumberFormatException.
    */
   private static final String                   PARAMETER_START        = "start";

   /**
    * Checkbox parameter: the value "true" keeps only analysers whose isError is true.
    */
   private static final String                   PARAMETER_ERRORS       = "errors";

   /**
    * Source of every filter parameter; each parameter is read again at each use rather than parsed
    * once.
    */
   private final HttpServletRequest              _request;

   /**
    * Receives the whole page in a single println at the end of renderOverview.
    */
   private final PrintWriter                     _out;

   public static final String                    DOCTYPE              = "";

   /**
    * Only stores the request and writer; nothing is written until render is called.
    */
   public AnalyseRenderManager(final HttpServletRequest request, final PrintWriter out, final ServletContext servletContext) {
      _request = request;
      _out = out;
   }

   /**
    * Only the overview is produced here: when detailsId is present this method writes nothing at
    * all.
    */
   public void render() {
      String id = _request.getParameter("detailsId");
      if (id == null) {
         renderOverview();
      }

   }

   private void renderOverview() {
      // Because the page is collected in a StringBuilder and printed only as the last step, an
      // exception while building (for example a non-numeric start) leaves the writer untouched.
      StringBuilder output = new StringBuilder();
      String title = "Analyse Results";
      headWithTitle(output, title);
      output.append("<BODY>\n<H1 ALIGN=CENTER>").append(title).append("</H1>\n");
      renderOverviewTable(output);
      output.append("</BODY></HTML>");
      _out.println(output);

   }

   private void renderOverviewTable(final StringBuilder output) {
      // The analysers are fetched before the renderer is looked up, and both read the type
      // parameter through getType, so the row filter and the column layout use the same type.
      Collection<ITransactionAnalyser> analysers = getAnalyserCollection();
      IAnalyseRenderer renderer = getRenderer();
      // The empty 100% cell pushes the filter form into the right-hand cell of this full-width
      // layout table.
      output.append("<table cellpadding=\"0\" cellspacing=\"0\" width=\"100%\"><tr><td width=\"100%\"></td><td style=\"text-align:right;\">").append(renderFilters())
            .append("</td></tr></table>");
      output.append("<table id=\"rand06\"><thead><tr>").append(renderer.renderOverviewHeader()).append("</tr></thead><tbody>");
      renderOverviewTableEntries(analysers, renderer, output);
      output.append("</tbody></table>");
   }

   private void renderOverviewTableEntries(final Collection<ITransactionAnalyser> analysers, final IAnalyseRenderer renderer, final StringBuilder output) {
      for (ITransactionAnalyser iAnalyser : analysers) {
         // The row id is errorEntry or entry, which matches the #errorEntry, #errorEntry:hover and
         // #entry:hover CSS rules.
         String style = iAnalyser.isError() ? "errorEntry" : "entry";
         output.append("<tr id=\"")
               .append(style)
               .append("\"';\" >")
               .append(renderer.renderOverviewEntry(iAnalyser)).append("</tr>\n");
      }
   }

   private IAnalyseRenderer getRenderer() {
      String type = getType();
      IAnalyseRenderer renderer = new AnalyseRenderer();
      // getType never returns null or empty, so this branch always runs. The default
      // AnalyseRenderer is replaced by the lookup result, and the lookup itself falls back to a
      // new AnalyseRenderer when no service matches.
      if (!(type == null || type.isEmpty())) {
         renderer = getSpecializedAnalyseRenderer(type);
      }
      return renderer;
   }

   private Collection<ITransactionAnalyser> getAnalyserCollection() {
      // The service is acquired for this call only and closed when the try block exits, after the
      // filtered collection has been assembled.
      try (IShortTermedServiceUse<ITransactionAnalyseManager> serviceUse = new MandatoryOSGiServiceUse<ITransactionAnalyseManager>(getClass(),
            ITransactionAnalyseManager.class)) {
         // Casts to the concrete TransactionAnalyseManager, so a different implementation
         // registered under the interface makes this throw ClassCastException.
         TransactionAnalyseManager analyseManager = (TransactionAnalyseManager) serviceUse.getService();
         Collection<ITransactionAnalyser> analysers = analyseManager.getAnalysers();

         String type = getType();
         String start = _request.getParameter(PARAMETER_START);

         // Each active filter wraps the previous collection in another FilteredCollection, so an
         // analyser is listed only if it passes every active filter. The order is type, day, long
         // running, errors, then positive duration.
         if (!(type == null || type.isEmpty())) {
            analysers = new FilteredCollection(ITransactionAnalyser.class, ITransactionAnalyser.class, analysers, new ICollectionFilter() {
               @Override
               public boolean passes(final Object value) {
                  // important passes an analyser having any of the values deltaSize,
                  // commitDeltaSize, lockCount or artifactCount, and a single type checks only its
                  // own value. A type string that matches no enum name passes nothing. Example:
                  // type=lock keeps only analysers whose global sampling point has a non-null
                  // lockCount.
                  boolean pass = false;
                  if (typeFilter.update.toString().equals(type) || typeFilter.important.toString().equals(type)) {
                     pass |= ((IAnalyser) value).getGlobalSamplingPoint().getValue("deltaSize") != null;
                  }
                  if (typeFilter.commit.toString().equals(type) || typeFilter.important.toString().equals(type)) {
                     pass |= ((IAnalyser) value).getGlobalSamplingPoint().getValue("commitDeltaSize") != null;
                  }
                  if (typeFilter.lock.toString().equals(type) || typeFilter.important.toString().equals(type)) {
                     pass |= ((IAnalyser) value).getGlobalSamplingPoint().getValue("lockCount") != null;
                  }
                  if (typeFilter.loadScope.toString().equals(type) || typeFilter.important.toString().equals(type)) {
                     pass |= ((IAnalyser) value).getGlobalSamplingPoint().getValue("artifactCount") != null;
                  }
                  // For all, none of the checks above applies, and this line alone makes every
                  // analyser pass.
                  pass |= typeFilter.all.toString().equals(type);
                  return pass;
               }

               @Override
               public void detachModelReferences() {
               }
            });

         }
         if (!(start == null || start.isEmpty())) {
            // Long.valueOf throws NumberFormatException for a non-numeric start, which aborts the
            // page before anything is printed.
            final Long startLong = Long.valueOf(start);
            // keep only entries started within the selected day
            analysers = new FilteredCollection(ITransactionAnalyser.class, ITransactionAnalyser.class, analysers, new ICollectionFilter() {

               @Override
               public boolean passes(final Object value) {

                  // The window is half-open, [start, start + MS_PER_DAY). With start 86400000, an
                  // analyser starting at 172799999 passes, and one starting at 172800000 belongs
                  // to the next day's option.
                  if (((IAnalyser) value).getGlobalSamplingPoint().getStartTime() >= startLong &&
                        ((IAnalyser) value).getGlobalSamplingPoint().getStartTime() < startLong + MS_PER_DAY) {

                     return true;
                  } else {
                     return false;
                  }
               }

               @Override
               public void detachModelReferences() {

               }
            });
         }
         // parseBoolean is true only for "true" in any letter case; an absent or different value
         // leaves this filter off.
         boolean longRunning = Boolean.parseBoolean(_request.getParameter(PARAMETER_LONG_RUNNING));
         if (longRunning) {
            analysers = new FilteredCollection(ITransactionAnalyser.class, ITransactionAnalyser.class, analysers, new ICollectionFilter() {

               @Override
               public boolean passes(final Object value) {

                  // The comparison is strictly greater than 1000, so a duration of exactly 1000 is
                  // left out.
                  if (((IAnalyser) value).getGlobalSamplingPoint().getDuration() > 1000) {
                     return true;
                  } else {
                     return false;
                  }
               }

               @Override
               public void detachModelReferences() {

               }
            });
         }

         boolean errors = Boolean.parseBoolean(_request.getParameter(PARAMETER_ERRORS));
         if (errors) {
            analysers = new FilteredCollection(ITransactionAnalyser.class, ITransactionAnalyser.class, analysers, new ICollectionFilter() {
               @Override
               public boolean passes(final Object value) {
                  // This is the same isError test that picks the errorEntry row style, so with
                  // this filter active every listed row gets the error style.
                  return ((IAnalyser) value).isError();
               }

               @Override
               public void detachModelReferences() {

               }
            });
         }

         // entries without a measured duration are never shown
         analysers = new FilteredCollection(ITransactionAnalyser.class, ITransactionAnalyser.class, analysers, new ICollectionFilter() {

            @Override
            public boolean passes(final Object value) {

               // Runs last and unconditionally, even when no request parameter is set.
               if (((IAnalyser) value).getGlobalSamplingPoint().getDuration() > 0) {
                  return true;
               } else {
                  return false;
               }
            }

            @Override
            public void detachModelReferences() {

            }
         });

         return analysers;
      }
   }

   private String getCheckbox(final String name, final String label) {
      // isParameterSet compares with "true", the same value getFilterParameters flips, so the
      // checked state matches what a click will switch away from.
      String checked = isParameterSet(name) ? "checked" : "";
      // The link already carries this checkbox's parameter flipped, so a click just navigates to
      // it through the checkbox script.
      String filterParameters = getFilterParameters(name);
      return new StringBuilder()
            .append("<input " + checked + " name=\"").append(name).append("\" type=\"checkbox\" value=\"\" onClick=\"checkbox('" + filterParameters + "')\"/> &nbsp;")
            .append(label).toString();
   }

   /**
    * Builds the query string for the link a control navigates to. type and start are left out when
    * they are the control's own parameter, because dayChange and typeChange append that value
    * themselves. The checkbox parameters are always carried, and the toggled one is flipped.
    * Example: with type=lock and errors=true, toggling errors gives ?type=lock.
    */
   private String getFilterParameters(final String parameterToToggle) {
      Map<String, String> parameterMap = new HashMap<String, String>();

      if (!PARAMETER_TYPE.equals(parameterToToggle)) {
         parameterMap.put(PARAMETER_TYPE, _request.getParameter(PARAMETER_TYPE));
      }
      if (!PARAMETER_START.equals(parameterToToggle)) {
         parameterMap.put(PARAMETER_START, _request.getParameter(PARAMETER_START));
      }
      parameterMap.put(PARAMETER_LONG_RUNNING, _request.getParameter(PARAMETER_LONG_RUNNING));
      parameterMap.put(PARAMETER_ERRORS, _request.getParameter(PARAMETER_ERRORS));

      // a toggled checkbox parameter flips between "true" and absent
      if (PARAMETER_LONG_RUNNING.equals(parameterToToggle) || PARAMETER_ERRORS.equals(parameterToToggle)) {
         parameterMap.put(parameterToToggle, "true".equals(_request.getParameter(parameterToToggle)) ? null : "true");
      }
      String parameters = "?";
      // HashMap iteration order decides the order of the parameters in the link; the values are
      // read back by name through getParameter.
      Set<Entry<String, String>> entrySet = parameterMap.entrySet();
      for (Entry<String, String> entry : entrySet) {
         // Absent parameters stay out of the link instead of appearing with empty values.
         if (entry.getValue() != null) {
            parameters += entry.getKey() + "=" + encode(entry.getValue()) + "&";
         }
      }
      // With no values the result is a lone "?"; otherwise the trailing "&" is cut. The select
      // scripts then append "&start=..." or "&type=...", which gives for example "?&type=lock".
      if (parameters.length() == 1) {
         return parameters;
      } else {
         return parameters.substring(0, parameters.length() - 1);
      }
   }

   /**
    * Every Java platform must support UTF-8, so the checked exception is not expected here; it is
    * rethrown unchecked so that callers need no throws clause.
    */
   private static String encode(final String value) {
      try {
         return URLEncoder.encode(value, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * This is an exact, case-sensitive match on "true".
    */
   private boolean isParameterSet(final String parameter) {
      String result = _request.getParameter(parameter);
      return "true".equals(result);
   }

   /**
    * Central default for the type parameter: a missing or empty value means important. On a first
    * visit the row filter, the renderer lookup and the selected option therefore all use
    * important.
    */
   private String getType() {
      String type = _request.getParameter(PARAMETER_TYPE);

      if (type == null || type.isEmpty()) {
         type = typeFilter.important.toString();
      }
      return type;
   }

   private String getTypeOption(final String option, final String label) {
      String type = getType();

      if (type == null || type.isEmpty()) {
         type = typeFilter.important.toString();
      }

      // The option whose value equals the current type gets the selected attribute, so after a
      // reload the combo shows the active filter.
      String selected = "";
      if (type != null && type.equals(option)) {
         selected = "selected";
      }

      return new StringBuilder().append("<option value=\"").append(option).append("\"").append(selected).append(">").append(label).append("</option>").toString();
   }

   /**
    * Takes the first triple the collection yields. When several services are registered for one
    * type, which one is used depends on the order getServiceReferences returned.
    */
   private IAnalyseRenderer getSpecializedAnalyseRenderer(final String type) {
      Collection<Triple<IAnalyseRenderer, String, String>> specializedRenderers = getSpecializedRenderers(type);
      // When no service is registered for the type, this falls back to the plain AnalyseRenderer.
      if (specializedRenderers.isEmpty()) {
         return new AnalyseRenderer();
      } else {
         return specializedRenderers.iterator().next().getValue1();
      }
   }

   /**
    * The form uses GET but has no submit control. Each control navigates on its own through the
    * scripts from getJavaScript, and its link carries the other filters.
    */
   private String renderFilters() {
      return new StringBuilder()
            .append("<form name=\"form\" id=\"form\" method=\"GET\">")
            .append("<table border=\"0\" id=\"tableFilter\" align=\"right\" width=\"100%\"><tr><td>")
            .append(getDayCombo())
            .append("</td><td>")
            .append(getTypeCombo())
            .append("</td><td nowrap>")
            .append(getCheckbox(PARAMETER_LONG_RUNNING, "Long Running"))
            .append("</td><td nowrap>")
            .append(getCheckbox(PARAMETER_ERRORS, "Errors"))
            .append("</td></tr></table></form>").toString();
   }

   /**
    * The option values are the typeFilter names, so any choice is a value that getType and the row
    * filter understand; the labels are display text only.
    */
   private String getTypeCombo() {
      String options = "";
      options += getTypeOption(typeFilter.all.toString(), "Alle");
      options += getTypeOption(typeFilter.important.toString(), "Wichtige");
      options += getTypeOption(typeFilter.update.toString(), "Update");
      options += getTypeOption(typeFilter.commit.toString(), "Commit");
      options += getTypeOption(typeFilter.lock.toString(), "Lock");
      options += getTypeOption(typeFilter.loadScope.toString(), "LoadScope");
      // typeChange appends &type=<value> to this link, which leaves type out because type is the
      // parameter being changed.
      return new StringBuilder()
            .append("<select name=\"type\" id=\"type\" onchange=\"typeChange(this,0,'" + getFilterParameters(PARAMETER_TYPE) + "')\">")
            .append(options)
            .append("</select>").toString();
   }

   /**
    * The option values are day-boundary timestamps from getDayOptions, and dayChange appends the
    * chosen one as &start=<value>.
    */
   private String getDayCombo() {
      return new StringBuilder()
            .append("<select name=\"start\" id=\"start\" onchange=\"dayChange(this,0,'" + getFilterParameters(PARAMETER_START) + "')\">")
            .append(getDayOptions())
            .append("</select>").toString();
   }

   /**
    * Produces one option per day between the start times of the list's final and first analysers,
    * newest day first, with values aligned to multiples of MS_PER_DAY.
    */
   private String getDayOptions() {
      try (IShortTermedServiceUse<ITransactionAnalyseManager> serviceUse = new MandatoryOSGiServiceUse<ITransactionAnalyseManager>(getClass(),
            ITransactionAnalyseManager.class)) {
         TransactionAnalyseManager analyseManager = (TransactionAnalyseManager) serviceUse.getService();
         List<ITransactionAnalyser> analysers = analyseManager.getAnalysers();
         ListIterator<ITransactionAnalyser> listIterator = analysers.listIterator();

         String days = "";
         String startParameter = _request.getParameter(PARAMETER_START);
         // An empty analyser list leaves days empty, so the select has no options.
         if (listIterator.hasNext()) {
            // The list's first element is stored as last and its final element as first. from is
            // the final element's start time, to is the first element's start time, and the loop
            // walks from from's day up to to.
            IAnalyser last = listIterator.next();
            IAnalyser first = analysers.listIterator(analysers.size()).previous();
            long from = first.getGlobalSamplingPoint().getStartTime();
            long to = last.getGlobalSamplingPoint().getStartTime();

            GregorianCalendar calendarTo = new GregorianCalendar();
            calendarTo.setTimeInMillis(to);
            GregorianCalendar calendarFrom = new GregorianCalendar();
            // Subtracting from % MS_PER_DAY moves back to the preceding multiple of MS_PER_DAY
            // since the epoch, so option values line up with the start filter's window. Example:
            // from 90000000 gives 86400000.
            calendarFrom.setTimeInMillis(from - (from % MS_PER_DAY));
            // The do-while emits at least one option for a non-empty list. Example: let D be a
            // multiple of MS_PER_DAY, from be D plus 5 hours, and to be D plus 26 hours. The loop
            // emits D and D + MS_PER_DAY, then stops at D + 2 * MS_PER_DAY because that is not
            // before to.
            do {

               SimpleDateFormat dayFormat = new SimpleDateFormat("dd.MM.yyyy");
               // The label is formatted in the JVM default time zone.
               String day = dayFormat.format(calendarFrom.getTime());
               String selected = "";
               // Marks the option that equals the start parameter; a non-numeric start throws
               // NumberFormatException here as well.
               if (!(startParameter == null || startParameter.isEmpty()) && calendarFrom.getTimeInMillis() == Long.valueOf(startParameter)) {
                  selected = "selected";
               }
               // Each new option is prepended, so the latest day is listed first.
               days = "<option value=\"" + calendarFrom.getTimeInMillis() + "\"" + selected + ">" + day + "</option>" + days;
               // Adds exactly MS_PER_DAY milliseconds rather than a calendar day, which keeps
               // every value a multiple of MS_PER_DAY.
               calendarFrom.add(Calendar.MILLISECOND, MS_PER_DAY);
            } while (calendarFrom.before(calendarTo));
         }
         return days;
      }
   }

   /**
    * Writes the doctype, opens the HTML element and writes the complete HEAD. The caller appends
    * BODY and closes HTML, as renderOverview does.
    */
   public void headWithTitle(final StringBuilder builder, final String title) {
      builder.append("<!DOCTYPE html>\n<HTML>\n<HEAD>");
      getJavaScript(builder);
      getCss(builder);
      builder.append("<TITLE>").append(title).append("</TITLE>")
            .append("</HEAD>\n");
   }

   private void getJavaScript(final StringBuilder builder) {
      // jQuery is loaded from the public Google CDN; the inline script that follows needs it to be
      // available.
      builder.append("<script src=\"http://ajax.googleapis.com/ajax/libs/jquery/1.11.3/jquery.min.js\"></script>");
      builder.append("<script>");
      builder
            .append("(function($) {   " +
                  "   $.fn.fixMe = function() {   " +
                  "      return this.each(function() {   " +
                  "         var $this = $(this),   " +
                  "            $t_fixed;   " +
                  "         function init() {   " +
                  "            $this.wrap('<div class=\"container\" />');   " +
                  "            $t_fixed = $this.clone();   " +
                  "            $t_fixed.find(\"tbody\").remove().end().addClass(\"fixed\").insertBefore($this);   " +
                  "            resizeFixed();   " +
                  "         }   " +
                  "         function resizeFixed() {   " +
                  "            $t_fixed.find(\"th\").each(function(index) {   " +
                  "               $(this).css(\"width\",$this.find(\"th\").eq(index).outerWidth()+\"px\");   " +
                  "            });   " +
                  "         }   " +
                  "         function scrollFixed() {   " +
                  "            var offset = $(this).scrollTop(),   " +
                  "            tableOffsetTop = $this.offset().top,   " +
                  "            tableOffsetBottom = tableOffsetTop + $this.height() - $this.find(\"thead\").height();   " +
                  "            if(offset < tableOffsetTop || offset > tableOffsetBottom)   " +
                  "               $t_fixed.hide();   " +
                  "            else if(offset >= tableOffsetTop && offset <= tableOffsetBottom && $t_fixed.is(\":hidden\"))   " +
                  "               $t_fixed.show();   " +
                  "         }   " +
                  "         $(window).resize(resizeFixed);   " +
                  "         $(window).scroll(scrollFixed);   " +
                  "         init();   " +
                  "      });   " +
                  "   };   " +
                  "})(jQuery);   " +
                  "$(document).ready(function(){   " +
                  "   $(\"table\").fixMe();   " +
                  "   $(\".up\").click(function() {   " +
                  "      $('html, body').animate({   " +
                  "      scrollTop: 0   " +
                  "   }, 2000);   " +
                  " });   " +
                  "});");
      builder.append("</script>");
      builder.append("<script>");
      // dayChange and typeChange navigate to link plus the chosen parameter. The controls from
      // getTypeCombo and getDayCombo pass restore as 0, so the selection is never reset.
      builder.append("function dayChange(selObj,restore,link){" +
            "  eval(\"parent.location='\"+link+\"&start=\"+selObj.options[selObj.selectedIndex].value+\"'\");   " +
            "   if (restore) selObj.selectedIndex=0; " +
            "       " +
            "}        ");
      builder.append("function typeChange(selObj,restore,link){" +
            " eval(\"parent.location='\"+link+\"&type=\"+selObj.options[selObj.selectedIndex].value+\"'\");   " +
            "   if (restore) selObj.selectedIndex=0; " +
            "       " +
            "}        ");
      // Navigates to the link prepared by getCheckbox without changing it.
      builder.append("function checkbox(link){ eval(\"parent.location='\"+link+\"'\");    }");
      builder.append("</script>");
   }

   private void getCss(final StringBuilder stringBuilder) {
      stringBuilder.append("\r\n<style type=\"text/css\">");
      stringBuilder.append("a:link { color:#B60032; text-decoration:underline; }\r\n");
      stringBuilder.append("a:visited { color:#B60032; text-decoration:underline; }\r\n");
      stringBuilder.append("a:focus { color:#B60032; text-decoration:underline; }\r\n");
      stringBuilder.append("a:hover { color:#B60032; text-decoration:underline; }\r\n");
      stringBuilder.append("a:active { color:#B60032; text-decoration:underline; }\r\n");

      stringBuilder.append("h1 {font-family: Verdana, Arial, sans-serif;\r\ncolor:#B60032;\r\n}\r\n");
      stringBuilder.append(".container{\r\n width:100%;\r\n margin:0px;\r\n }\r\n");

      stringBuilder.append("body{\r\n margin: 0;padding: 0;\r\n}");

      stringBuilder.append("table{\r\n" +
            "  border-collapse:collapse;\r\n" +
            "   width:100%;\r\n" +
            " }\r\n");

      stringBuilder.append("#right { text-align:right!important;}\r\n");
      stringBuilder.append("#rand06 { border-collapse: collapse;" +
            "border-bottom: 1px solid #B60032;" +
            "font-family: Verdana, Arial, sans-serif;" +
            "} \r\n");
      stringBuilder.append("#rand06 td { border-bottom: 1px solid #B60032; font-size:10px;text-align:center;padding:2px;} \r\n");
      stringBuilder.append("#rand06 th { font-size:11px; background-color:#B60032; color:#FFFFFF; font-weight:bold;border-bottom:none;padding:3px;}\r\n");

      stringBuilder.append("#pages { \r\n" +
            "font-family: Verdana, Arial, sans-serif; \r\n" +
            "font-size:10px;\r\n" +
            "} \r\n");

      stringBuilder.append("#rand07 { \r\n" +
            "border-collapse: collapse; \r\n" +
            "border-bottom: 1px solid #0090E0; \r\n" +
            "font-family: Verdana, Arial, sans-serif; \r\n" +
            "} \r\n");
      stringBuilder.append("#rand07 td { \r\n" +
            "border-bottom: 1px solid #B60032; \r\n" +
            "font-size:10px;\r\n" +
            "text-align:center;\r\n" +
            "padding:2px;\r\n" +
            "} \r\n");
      stringBuilder.append("#rand07 th { \r\n" +
            "font-size:13px; \r\n" +
            "background-color:#B60032; \r\n" +
            "color:#FFFFFF; \r\n" +
            "font-weight:bold; \r\n" +
            "border-bottom:1px solid #FFFFFF;\r\n" +
            "padding:3px;\r\n" +
            "}\r\n");

      stringBuilder.append("#errorEntry {\r\n" +
            "background-color:#FFDDDD;   \r\n" +
            "}\r\n");
      stringBuilder.append("#errorEntry:hover {\r\n" +
            "background-color:#FFBBBB;   \r\n" +
            "cursor:pointer;\r\n" +
            "}\r\n");
      stringBuilder.append("#entry:hover {\r\n" +
            "background-color:#F0F0F0;  }\r\n");

      stringBuilder.append("#tableFilter {\r\n" +
            "font-family: Verdana, Arial, sans-serif; \r\n" +
            "}\r\n");
      stringBuilder.append("#tableFilter td {\r\n" +
            "font-size:10px;\r\n" +
            "text-align:center;\r\n" +
            "vertical-align:middle;\r\n" +
            " padding-right:5px;" +
            "}\r\n");
      // Applies to every input element, which sizes the two filter checkboxes.
      stringBuilder.append("input {\r\n" +
            "    width: 13px;\r\n" +
            "    height: 13px;\r\n" +
            "    padding: 0;\r\n" +
            "    margin:0;\r\n" +
            "    vertical-align: bottom;\r\n" +
            "    position: relative;\r\n" +
            "    top: -1px;\r\n" +
            "    *overflow: hidden;\r\n" +
            "}\r\n");

      // display:none keeps the cloned header hidden until scrollFixed shows it.
      stringBuilder.append(".fixed {top:0;position:fixed;width:auto;display:none;border:none;  }");
      stringBuilder.append("</style>\r\n");
   }

   /**
    * Looks up IAnalyseRenderer services whose type service property matches. Each result triple
    * holds the service, its type property and its name property.
    */
   public Collection<Triple<IAnalyseRenderer, String, String>> getSpecializedRenderers(final String type) {
      Collection<Triple<IAnalyseRenderer, String, String>> result = new ArrayList<Triple<IAnalyseRenderer, String, String>>();
      BundleContext context = MonitoringActivator.getDefault().getBundle().getBundleContext();
      ServiceReference<?>[] serviceReferences = null;
      try {
         // Without a type, the filter matches any renderer that has a type property.
         String filter = "(type=*)";
         // The type is lower-cased and stripped of whitespace before escaping, so loadScope
         // becomes (type=loadscope); a service must register a lower-case type to match.
         if (type != null && !type.isEmpty()) {
            // escape LDAP filter special characters of the request value
            filter = "(type=" + type.toLowerCase().replaceAll("\\s", "").replaceAll("([\\\\*()])", "\\\\$1") + ")";
         }
         // Returns null rather than an empty array when no service matches, hence the null check
         // below.
         serviceReferences = context.getServiceReferences(IAnalyseRenderer.class.getName(), filter);
      } catch (InvalidSyntaxException e) {
         // A malformed filter is logged and treated as no match, so an empty list is returned.
         Log.logException("", e);
      }
      if (serviceReferences != null) {
         for (ServiceReference<?> serviceReference : serviceReferences) {
            // getService can return null if the service was unregistered after the references were
            // read; such entries are skipped.
            IAnalyseRenderer service = (IAnalyseRenderer) context.getService(serviceReference);
            if (service != null) {
               // Each matched service must also have a name property, otherwise toString on null
               // throws NullPointerException.
               result.add(new Triple<IAnalyseRenderer, String, String>(service, serviceReference.getProperty("type").toString(), serviceReference.getProperty("name")
                     .toString()));
            }
         }
         return result;
      } else
         return result;
   }

   /**
    * Builds a fresh list on every call, in the order the columns are added. Three of the constants
    * (deltaSize, commitDeltaSize and artifactCount) are the same strings the type filter passes to
    * getValue.
    */
   public static List<Column> getColumns() {
      List<Column> columns = new ArrayList<>();
      // One TimeFormatter instance is shared by the earlier time columns, while the later ones get
      // their own. Pattern 0.00 combined with the division by 1000 turns 1234 into 1.23.
      TimeFormatter timeFormatter = new TimeFormatter("0.00");
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
      String entryTitle = "Start Time";
      columns.add(new Column("durationStart", entryTitle, entryTitle, Column.Align.left, simpleDateFormat, false));

      entryTitle = "Name of the performed transaction";
      columns.add(new Column("transactionName", entryTitle, "Transaction", Column.Align.left, null, false));

      entryTitle = "Transaction type (WRITE, READ, LOCK)";
      columns.add(new Column("transactionType", entryTitle, "Type", Column.Align.left, null, false));

      entryTitle = "Account of user who performed the transaction";
      columns.add(new Column("accountName", entryTitle, "User", Column.Align.left, null, false));

      entryTitle = "Duration on Server [s]";
      columns.add(new Column("duration", entryTitle, "Duration", Column.Align.right, timeFormatter, false));

      entryTitle = "Time spent in Facade [s]";
      columns.add(new Column("facadeTime", entryTitle, "Facade", Column.Align.right, timeFormatter, false));

      entryTitle = "Time spent for transaction activation (includes blocking) [s]";
      columns.add(new Column("startTransaction", entryTitle, "Activate", Column.Align.right, timeFormatter, false));

      entryTitle = "Blocking Time of Transaction in Queue [s]";
      columns.add(new Column("queueTime", entryTitle, "Block", Column.Align.right, timeFormatter, false));

      entryTitle = "Execution Time of Transaction [s]";
      columns.add(new Column("executionTime", entryTitle, "Exec", Column.Align.right, timeFormatter, false));

      entryTitle = "Time of Inner Transactions [s]";
      // The border flag is true only for this column and updateDifference.
      columns.add(new Column("innerExecutionTime", entryTitle, "Inner", Column.Align.right, timeFormatter, true));

      entryTitle = "Time to read from DB [s]";
      columns.add(new Column("updateTimeInDb", entryTitle, "Db", Column.Align.right, new TimeFormatter("0.00"), false));

      entryTitle = "Time to create Delta [s]";
      columns.add(new Column("createDelta", entryTitle, "Convert", Column.Align.right, new TimeFormatter("0.00"), false));

      entryTitle = "Time to fill cache [s]";
      columns.add(new Column("fillUpdateCache", entryTitle, "FC", Column.Align.right, new TimeFormatter("0.00"), false));

      entryTitle = "Time to read cache [s]";
      columns.add(new Column("getUpdateFromCache", entryTitle, "RC", Column.Align.right, new TimeFormatter("0.00"), false));

      entryTitle = "Delta Size [kb]";
      // KilobyteFormatter divides by 1000 and truncates, so 2500 is shown as 2.
      columns.add(new Column("deltaSize", entryTitle, "Size", Column.Align.right, new KilobyteFormatter(), false));

      entryTitle = "From";
      columns.add(new Column("from", entryTitle, "From"));

      entryTitle = "To";
      columns.add(new Column("to", entryTitle, "To", Column.Align.left, null, false));

      entryTitle = "Update Difference: [O]bjects, [R]elations, [A]ttributes, [U]uids";
      columns.add(new Column("updateDifference", entryTitle, "Diff", Column.Align.right, null, true));

      entryTitle = "No of Elements in Delta";
      columns.add(new Column("commitDeltaSize", entryTitle, "Size"));

      entryTitle = "Commit Difference: [V]ersions, [C]ontexts, [R]elations, [A]ttributes";
      columns.add(new Column("differenceValues", entryTitle, "Diff"));

      entryTitle = "Commit Checkin Version Count";
      columns.add(new Column("checkInCount", entryTitle, "Checkin"));

      entryTitle = "Time to merge delta and create DB-Difference [s]";
      columns.add(new Column("commitMerge", entryTitle, "Merge", Column.Align.right, new TimeFormatter("0.00"), false));

      entryTitle = "Time to commit changes into db [s]";
      columns.add(new Column("commitSql", entryTitle, "Commit", Column.Align.right, new TimeFormatter("0.00"), false));

      entryTitle = "Time to execute post listeners (e.g. svn) [s]";
      columns.add(new Column("commitListeners", entryTitle, "Listeners", Column.Align.right, new TimeFormatter("0.00"), false));

      entryTitle = "Time to persist model changes and validate data [s]";
      columns.add(new Column("persistDB", entryTitle, "Persist", Column.Align.right, new TimeFormatter("0.00"), false));

      entryTitle = "No of elements transfered to client";
      columns.add(new Column("artifactCount", entryTitle, "Artifact Count"));
      return columns;
   }

   /**
    * Fields are set only in the constructor and exposed through getters.
    */
   public static class Column {
      enum Align {
         right, left, center
      };

      private String  _constant;
      private String  _title;
      private Format  _format;
      private Align   _align;
      private Object  _titleShort;
      private boolean _border;

      /**
       * Uses the defaults right alignment, no formatter and no border.
       */
      public Column(final String constant, final String title, final String titleShort) {
         this(constant, title, titleShort, Align.right, null, false);
      }

      public Column(final String constant, final String title, final String titleShort, final Align align, final Format format, final boolean border) {
         _constant = constant;
         _title = title;
         _titleShort = titleShort;
         _format = format;
         _align = align;
         _border = border;
      }

      /**
       * Returns the enum constant name (right, left or center), which matches the CSS text-align
       * keywords.
       */
      public String getAlign() {
         return _align.toString();
      }

      public String getTitle() {
         return _title;
      }

      public Object getTitleShort() {
         return _titleShort;
      }

      public boolean getBorder() {
         return _border;
      }

      public String getConstant() {
         return _constant;
      }

      /**
       * May be null for columns shown without formatting.
       */
      public Format getFormatter() {
         return _format;
      }
   }

   /**
    * Turns an integer value into its thousands, truncating any remainder.
    */
   private static final class KilobyteFormatter extends Format {

      private static final long serialVersionUID = 2159795759060102206L;

      /**
       * Parsing is not supported; returning null makes Format.parseObject(String) throw
       * ParseException.
       */
      @Override
      public Object parseObject(final String source, final ParsePosition pos) {
         return null;
      }

      @Override
      public StringBuffer format(final Object obj, final StringBuffer toAppendTo, final FieldPosition pos) {
         // A null value renders as empty text.
         if (obj == null)
            return new StringBuffer();
         // Integer.parseInt needs whole-number text within int range; "2.5" or larger values throw
         // NumberFormatException.
         int parseInt = Integer.parseInt(obj.toString());
         // Integer division truncates, so 999 gives 0 and 2500 gives 2. A new buffer is returned
         // and toAppendTo is left unchanged.
         return new StringBuffer(String.valueOf(parseInt / 1000));
      }

   }

   /** Formats millisecond values as seconds. */
   private static final class TimeFormatter extends DecimalFormat {

      private static final long serialVersionUID = -7955760147840545713L;

      /**
       * The pattern sets the decimals shown after the division; 0.00 gives two.
       */
      public TimeFormatter(final String pattern) {
         super(pattern);
      }

      /**
       * Divides before delegating: 2500.0 becomes 2.5, which pattern 0.00 shows as 2.50.
       */
      @Override
      public StringBuffer format(final double number, final StringBuffer result, final FieldPosition fieldPosition) {
         return super.format(number / 1000, result, fieldPosition);
      }

      @Override
      public StringBuffer format(final long number, final StringBuffer result, final FieldPosition fieldPosition) {
         // Divides by 1000.0 so the fraction survives; integer division would turn 1500 into 1
         // instead of 1.5.
         return super.format((number / 1000.0), result, fieldPosition);
      }

   }

   /**
    * The names double as request values for type and as option values. all and important select by
    * more than one value key, and each of the others checks a single value.
    */
   private enum typeFilter {
      all, important, update, commit, lock, loadScope
   }
}
