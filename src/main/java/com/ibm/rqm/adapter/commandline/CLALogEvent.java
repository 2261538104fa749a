/*
 * Concrete AbstractLogEvent with no added members, which CommandLineAdapter instantiates per run.
 */
package com.ibm.rqm.adapter.commandline;

import com.ibm.rqm.adapter.library.data.AbstractLogEvent;

public class CLALogEvent extends AbstractLogEvent
{


}
