/*
 * Evaluates a condition string such as "event[3]&money>100" to true or false with an
 * operator-precedence parser. evaluate scans the string and hands each run of letters, digits,
 * brackets and commas to readToken. readToken resolves that run through evaluateToken against
 * ResourceCache and canvas state. For each operator character, evaluate compares it with the top
 * of operatorStack in the precedence table, then shifts it or reduces onto operands. Both stacks
 * and the scan position are instance fields that each evaluate call resets.
 */
package unnamed;

public final class ConditionEvaluator{

    /**
     * The capacity of 20 also bounds nesting, because IntStack drops any push once it is full.
     */
    private IntStack operands = new IntStack(20);
    private IntStack operatorStack = new IntStack(20);
    /**
     * A character's index here is both its row and its column in precedence; '#' marks the stack
     * bottom and the end of input.
     */
    private final String operators = "><=&|!()#";
    private String expression;
    private int pos;
    private int end;
    /**
     * The row is the operator on top of the stack and the column is the incoming one: '<' shifts,
     * '>' reduces, '=' pairs '(' with ')', and 'E' is a syntax error. Comparisons reduce before
     * '&' and '|', which share one level and group left to right; '!' takes only the next operand,
     * so "!a=b" means (!a)=b.
     */
    private final byte[][] precedence = {/* > */                   {'>', '>', '>', '>', '>', '<', '<', '>', '>'},
                                   /* < */                   {'>', '>', '>', '>', '>', '<', '<', '>', '>'},
                                   /* = */                   {'>', '>', '>', '>', '>', '<', '<', '>', '>'},
                                   /* & */                   {'<', '<', '<', '>', '>', '<', '<', '>', '>'},
                                   /* | */                   {'<', '<', '<', '>', '>', '<', '<', '>', '>'},
                                   /* ! */                   {'>', '>', '>', '>', '>', '<', '<', '>', '>'},
                                   /* ( */                   {'<', '<', '<', '<', '<', '<', '<', '=', 'E'},
                                   /* ) */                   {'>', '>', '>', '>', '>', '>', 'E', '>', '>'},
                                   /* # */                   {'<', '<', '<', '<', '<', '<', '<', 'E', '='}
                                 };
    public GameCanvas canvas;
    
    public ConditionEvaluator(GameCanvas canvas){
        this.canvas = canvas;
    }
    
    /**
     * Advances pos while characters are letters, digits, '[', ']' or ','; pos stops on the first
     * other character or one past end, and the span [start, pos) is resolved.
     */
    private int readToken(){
        char ch;
        int start = pos;
        while(true){
            ch = expression.charAt(pos);
            if(pos > end)
                break;
            if((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '[' || ch == ']' || ch == ',')
                pos++;
            else
                break;
            if(pos > end)
                break;
        }
        return evaluateToken(expression, start, pos);
    }
    
    // Resolves a token such as "event[3]", "item[5,2]", "money", "status[1]" or a plain number.
    private int evaluateToken(String text, int from, int to){
        int result = 0, value=0;
        // Each test checks that the keyword starts exactly at from; the first match wins, anything
        // unmatched is parsed as a number, and the event and item tests give 1 or 0.
        if(text.indexOf("event[", from) == from){
            from += 6;
            value = Util.parseInt(text, from, text.indexOf(']', from));
            if(ResourceCache.isEventSet(value))
                result = 1;
            return result;
        }
        if(text.indexOf("item[", from) == from){
            from += 5;
            int close = text.indexOf(']', from);
            int comma = text.indexOf(",", from);
            // For "item[5,2]", id is 5 and count is 2, so the result is 1 only when item 5's stack
            // holds at least 2.
            int id = Util.parseInt(text, from, comma),
             count = Util.parseInt(text, comma + 1, close);
            if(ResourceCache.hasItem(id, count))
                result = 1;
            return result;
        }
        if(text.indexOf("choice", from) == from){
            return canvas.scene.choice;
        }
        if(text.indexOf("result", from) == from){
            return canvas.scene.messageState;
        }
        if(text.indexOf("money", from) == from){
            return canvas.scene.money;
        }
        if(text.indexOf("status[", from) == from){
            from += 7;
            value = Util.parseInt(text, from, text.indexOf(']', from));
            // Indexes 0 to 4 read fields of map object 0; any other index gives -1, which the
            // logical operators and the final test treat as false, because truth means above zero.
            if(value == 0)
                return canvas.map.getObject(0).facing;
            else if(value == 1)
                return canvas.map.getObject(0).occupiedX;
            else if(value == 2)
                return canvas.map.getObject(0).occupiedY;
            else if(value == 3)
                return canvas.map.getObject(0).cellX;
            else if(value == 4)
                return canvas.map.getObject(0).cellY;
            return -1;
        }
        return Util.parseInt(text, from, to);
    }
    
    /* Shunting-yard algorithm, with modifications. */
    public boolean evaluate(String condition){
        expression = condition;
        pos = 0;
        end = condition.length() - 1;
        char ch;
        operands.clear();
        operatorStack.clear();
        // The bottom '#' gives the table a row to compare against; the loop ends once input is
        // used up and every operator above this '#' has been reduced.
        operatorStack.push('#');
        int a, b;
        while(pos <= end || operatorStack.peek() != '#'){
            // Past the end, ch acts as '#', so the remaining operators reduce one at a time.
            if(pos <= end)
                ch = expression.charAt(pos);
            else
                ch = '#';
            int column = operators.indexOf(ch);
            if(column < 0){
                operands.push(readToken());
            }
            else{
                // Trace "a>1&b": with '>' on top, an incoming '&' gets '>', so a>1 collapses to 1
                // or 0 before '&' is shifted.
                byte relation = precedence[operators.indexOf(operatorStack.peek())][column];
                switch(relation){
                    case '<': 
                        //Shift Operator
                        operatorStack.push(ch);
                        ++pos; //Read next.
                        break;
                    // '!' is unary, so it pops one operand and b stays 0; every result pushed is 1
                    // or 0.
                    case '>': // Reduce
                        b = 0;
                        int op = operatorStack.pop();
                        if(op != '!')
                            b = operands.pop();
                        a = operands.pop();
                        switch(op){
                            case '!':
                                a = a > 0 ? 0: 1;
                                break;
                            case '=':
                                a = a == b ? 1: 0;
                                break;
                            case '<':
                                a = a < b ? 1: 0;
                                break;
                            case '>':
                                a = a > b ? 1: 0;
                                break;
                            case '&':
                                a = (a > 0 && b > 0) ? 1: 0;
                                break;
                            case '|':
                                a = (a > 0 || b > 0) ? 1: 0;
                                break;
                        }
                        operands.push(a);
                        break;
                    // The matching '(' is popped and the ')' consumed, leaving the bracketed value
                    // on operands.
                    case '=': //Both '(' and ')'
                        operatorStack.pop();
                        ++pos; //Read next.
                        break;
                    // Reached for a '(' still open at the end of input, or for a ')' with no '('
                    // before it.
                    case 'E':
                        return false;
                }
            }
        }

        // An empty operands stack pops 0, so the result is false.
        if(operands.pop() > 0)
            return true;
        
        return false;
    }
}
