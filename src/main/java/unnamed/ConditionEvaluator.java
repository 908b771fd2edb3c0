package unnamed;

/**
 * Evaluates conditions such as "event[3]&!item[5,2]" over integer tokens; operators yield 1 or 0
 * and any value above 0 counts as true.
 */
public final class ConditionEvaluator{

    private IntStack operands = new IntStack(20);
    private IntStack operatorStack = new IntStack(20);
    private final String operators = new String("><=&|!()#");
    private String expression;
    private int pos;
    private int end;
    /**
     * Rows are the operator on top of the stack, columns the incoming character, both in the order
     * of operators. '<' shifts, '>' reduces, '=' drops a matched "()" or "##" pair and 'E' rejects
     * the expression.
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
    
    public ConditionEvaluator(GameCanvas game){
        this.canvas = game;
    }
    
    /**
     * Consumes letters, digits, brackets and commas, so "item[5,2]" is read as one token.
     */
    private int readToken(){
        char ch;
        int s = pos;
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
        return evaluateToken(expression, s, pos);
    }
    
    // Resolves a token such as "event[3]", "item[5,2]", "money", "status[1]" or a plain number.
    private int evaluateToken(String token, int p, int q){
        int res = 0, val=0;
        if(token.indexOf("event[", p) == p){
            p += 6;
            val = Util.parseInt(token, p, token.indexOf(']', p));
            if(ResourceCache.isEventSet(val))
                res = 1;
            return res;
        }
        if(token.indexOf("item[", p) == p){
            p += 5;
            int e = token.indexOf(']', p);
            int d = token.indexOf(",", p);
            int a = Util.parseInt(token, p, d),
             s = Util.parseInt(token, d + 1, e);
            if(ResourceCache.hasItem(a, s))
                res = 1;
            return res;
        }
        if(token.indexOf("choice", p) == p){
            return canvas.scene.choice;
        }
        if(token.indexOf("result", p) == p){
            return canvas.scene.messageState;
        }
        if(token.indexOf("money", p) == p){
            return canvas.scene.money;
        }
        // Indexes 0 to 4 select fields of entity 0; any other index gives -1.
        if(token.indexOf("status[", p) == p){
            p += 7;
            val = Util.parseInt(token, p, token.indexOf(']', p));
            if(val == 0)
                return canvas.map.getObject(0).facing;
            else if(val == 1)
                return canvas.map.getObject(0).occupiedX;
            else if(val == 2)
                return canvas.map.getObject(0).occupiedY;
            else if(val == 3)
                return canvas.map.getObject(0).cellX;
            else if(val == 4)
                return canvas.map.getObject(0).cellY;
            return -1;
        }
        // Anything else is parsed as a number.
        return Util.parseInt(token, p, q);
    }
    
    /* Shuting Yard alforithm. With modifcations */
    public boolean evaluate(String condition){
        expression = condition;
        pos = 0;
        end = condition.length() - 1;
        char ch;
        operands.clear();
        operatorStack.clear();
        // '#' marks the stack bottom. The end of input is read as '#', so the loop reduces
        // everything left until only the marker remains.
        operatorStack.push('#');
        int id = 0;
        int a, b;
        while(pos <= end || operatorStack.peek() != '#'){
            if(pos <= end)
                ch = expression.charAt(pos);
            else
                ch = '#';
            int temp = operators.indexOf(ch);
            if(temp < 0){
                operands.push(readToken());
            }
            else{
                byte relation = precedence[operators.indexOf(operatorStack.peek())][temp];
                switch(relation){
                    case '<': 
                        //Shift Operator
                        operatorStack.push(ch);
                        ++pos; //Read next.
                        break;
                    case '>': // Reduce
                        b = 0;
                        int op = operatorStack.pop();
                        // '!' is unary and takes a single operand.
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
                    case '=': //Both '(' and ')'
                        operatorStack.pop();
                        ++pos; //Read next.
                        break;
                    // A mismatch such as ")" with no "(" makes the whole condition false.
                    case 'E':
                        return false;
                }
            }
        }

        if((id = operands.pop()) > 0)
            return true;
        
        return false;
    }
}
