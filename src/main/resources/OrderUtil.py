# Order helpers for the program, used from Java through com.selsavio.jyinterface.PyOrderUtil.
from com.selsavio.orders import CoreOrderService
from com.selsavio.jyinterface import PyOrderUtil

# The 66 characters that may stand unescaped in a URL, in the order of their values.
DIGITS = '0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.~'


class OrderUtil(PyOrderUtil):

    def generateUniqueId(self):
        """A new id, different from every other one made."""
        return CoreOrderService.generateUniqueId()

    def hexahexacontadecimal(self, num):
        """The number written in base 66, with the digits of DIGITS."""
        num = long(num)
        if num < 0:
            raise ValueError('negative number: %d' % num)
        if num == 0:
            return DIGITS[0]
        out = []
        while num > 0:
            num, rest = divmod(num, 66)
            out.append(DIGITS[int(rest)])
        out.reverse()
        return ''.join(out)
