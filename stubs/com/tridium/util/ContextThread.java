// Stand-in for the Niagara host: a thread that carries a calling context.
package com.tridium.util;

public class ContextThread extends Thread
{
}
