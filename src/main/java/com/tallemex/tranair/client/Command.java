/*
 * Lists the command codes a Message carries; Message parses its second field with valueOf, so each
 * constant's name is its exact wire text.
 */
package com.tallemex.tranair.client;

public enum Command
{
  ACCPT, ACPTM, AMILE, AMILM, BID, BMILE, BMILM, BOOK, BUSY, CALL, CALLM, CLEAR, CMPG, CMPM,
  CMPGM, COMP, COMPM, COMPP, DELJM, DMILE, DUMP, EACCT, EACTM, EMILE, EMILM, EPMT, EPMTM, FLAGM,
  GPS, JOB, JOBM, JOBO, JOBOM, LOAD, LOADM, LOGOF, LOGON, MCOMP, MPMT, MSG, MSGF, MSGN, NOSHM, NOSHO, REJCM, REJCT, SOON, SOONM,
  START, STARTM, STARTX, STAT, ZONE, ZONEA, LOPT, LOPTM, SPLTM;
}
